package com.apptimize;

// Marker parameter type of package-private constructors; callers pass null
class BindingAccess {
}
