package com.c.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/**
 * Stand-in for the obfuscated file namer of the image loader's disk cache: the MD5 of the uri.
 */
public class c extends Md5FileNameGenerator {
}
