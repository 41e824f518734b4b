/*
 * Selects the layout hashPassword writes: V2 for the 0x00-marked HMAC-SHA1 layout, V3 for the
 * 0x01-marked layout that records its own parameters, with null treated as V3.
 */
package io.github.soldedex.encryption.utils;

public enum PasswordHasherCompatibilityMode {
    V2, V3
}
