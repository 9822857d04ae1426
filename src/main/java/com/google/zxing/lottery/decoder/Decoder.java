/*
 * Declares an empty class, which the lottery reader creates as a field.
 */
package com.google.zxing.lottery.decoder;

public class Decoder {

}
