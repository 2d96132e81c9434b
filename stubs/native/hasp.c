/*
 * Stand-in for the HASP dongle driver (tomcat-native.ext) that HASPDongle binds through JNA.
 * No dongle is attached: the attached check says so, and every other service fails with the
 * no-key status. It holds no dongle memory and no licence.
 */

#define LOCALHASP_ISHASP 1
#define STATUS_OK 0
#define STATUS_NO_KEY (-1)

void hasp(int command, int seed, int port, int password1, int password2,
          int *par1, int *par2, int *par3, void **buffer)
{
    (void) seed; (void) port; (void) password1; (void) password2; (void) buffer;
    *par1 = 0; /* for the attached check: no HASP attached */
    *par2 = 0;
    *par3 = command == LOCALHASP_ISHASP ? STATUS_OK : STATUS_NO_KEY;
}
