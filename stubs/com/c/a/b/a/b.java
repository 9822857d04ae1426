package com.c.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Stand-in for the obfuscated reason of a failed image load: Universal Image Loader's FailReason.
 */
public class b extends FailReason {

    public b(FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
