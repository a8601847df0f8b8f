// Plain stand-in for the inventory type of the Cafe Bazaar in-app billing helper (the Bazaar billing
// service is not rebuilt here). The stand-in never owns anything, so it is always empty.
package com.elmero.melkyabikaraj.util;

public class Inventory {
}
