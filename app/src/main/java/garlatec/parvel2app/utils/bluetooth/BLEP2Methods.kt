package garlatec.parvel2app.utils.bluetooth

/**
 * Renaming an entry changes the text name() and toString() return.
 */
enum class BLEP2Methods {
    //    enums are built just like java classes, and have an implicit toString implementation which prints the name
    PlayFindMeSound,
    RegisterUnit,
    REG,
    SetupWIFI,
    GetWIFIStatus,
    UnregisterUnit,
    URE,
    ADB
}
