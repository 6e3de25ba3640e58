/*
 * Declares a public class that has no fields or methods.
 */
package com.welbebex.android.qbook;

public class QBookUtils {

}
