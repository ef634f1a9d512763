package com.apptimize;

import android.content.res.Resources;

/**
 * A DensityConverter contains a scaling factor, which it uses to multiply/divide the value passed
 * in by. Which one it does depends on the direction of conversion (dp to px -> multiply, px to dp -> divide).
 */
public class DensityConverter implements Converter<Number, Number> {
  private float scale;

  public DensityConverter(float scale) {
    this.scale = scale;
  }

  public static DensityConverter fromDensity(Resources res) {
    return new DensityConverter(res.getDisplayMetrics().density);
  }

  public static DensityConverter fromScaledDensity(Resources res) {
    return new DensityConverter(res.getDisplayMetrics().scaledDensity);
  }

  @Override
  public Number toJson(Number value) {
    return (int) ((value.floatValue() / scale) + 0.5f);
  }

  @Override
  public Number fromJson(Number value) {
    return (int) ((value.floatValue() * scale) + 0.5f);
  }

  @Override
  public Class<Number> getJsonClass() {
    return Number.class;
  }

  @Override
  public Class<Number> getValueClass() {
    return Number.class;
  }

}
