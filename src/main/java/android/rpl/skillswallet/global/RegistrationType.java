/*
 * Three registration modes: new, existing, and account management.
 */
package android.rpl.skillswallet.global;

public enum RegistrationType {
    RegistrationNew,
    RegistrationExisting,
    AccountManagement
}
