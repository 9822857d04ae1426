/*
 * Declares an empty class with no fields or methods.
 */
package com.google.zxing.lottery.decoder;

public class DecodedBitStreamParser {

}
