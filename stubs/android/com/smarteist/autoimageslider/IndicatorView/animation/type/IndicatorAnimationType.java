// Small replacement for the indicator animation types of the smarteist autoimageslider library
// (not served by any registry here). Only the value the app uses.
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    COLOR
}
