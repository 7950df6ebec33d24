/*
 * Declares an empty public class with no fields or methods.
 */
package com.quasarix.otoreport;

public class AppHelper {
}
