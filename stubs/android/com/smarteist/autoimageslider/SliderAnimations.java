// Small replacement for the page transformations of the smarteist autoimageslider library
// (not served by any registry here). Only the value the app uses.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
