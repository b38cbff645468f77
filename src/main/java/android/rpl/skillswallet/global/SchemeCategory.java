/*
 * Categories a scheme can be classed under, including one universal value.
 */
package android.rpl.skillswallet.global;

public enum SchemeCategory {
    UNIVERSAL,
    CSCS,
    SKILLGUARD
}
