/*
 * Stand-in for the MicroGuard dongle driver (tomcat-nativemg.ext) that MicroGuardDongle binds
 * through JNA. No dongle is attached: initialise does not echo the access code, and every other
 * call reports nothing there. It holds no dongle memory and no licence.
 */

#define STATUS_NO_KEY (-1)

short mgInitialize(short accessCode)
{
    (void) accessCode;
    return STATUS_NO_KEY;
}

short mgIsInitialized(void)
{
    return 0;
}

short mgGetKeyMemorySize(void)
{
    return 0;
}

short mgReadMemory(short memoryArea, const char *password, unsigned char *buffer, short blockNo)
{
    (void) memoryArea; (void) password; (void) buffer; (void) blockNo;
    return STATUS_NO_KEY;
}
