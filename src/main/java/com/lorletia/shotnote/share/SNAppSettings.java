/*
 * Declares an empty settings class with no fields or methods.
 */
package com.lorletia.shotnote.share;

public class SNAppSettings {
}
