/*
 * Exposes a one-element int array of attribute ids as a shared constant.
 */
package com.sydator.fireworks;

public final class StyleableAttrs {
    public static final int[] attrIds = {2130837516};

}
