package com.apptimize;

public interface VariantListener {

    public void onVariantChanged(VariantInfo bestVariant);

}
