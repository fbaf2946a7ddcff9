// Stand-in for the autoimageslider library, which no registry serves: only what the app calls.
package com.smarteist.autoimageslider;

public enum SliderAnimations { SIMPLETRANSFORMATION }
