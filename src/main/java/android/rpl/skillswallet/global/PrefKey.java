package android.rpl.skillswallet.global;

/**
 * Keys for values stored through CardUpdater.FlagDb.
 */
public enum PrefKey {

    Swipes,
    SchemeInfo,
    SkillSightDataChanges,
    isAuthorised,
    vircardaServerRegionCode, //Selected region code
    vircardaServerURL, //URL of the assigned server
    showFastLoadBanner,
    showMobileNag,
    iamDeltaToken,
}
