/*
 * Singleton that tracks whether a hardware key is present and issues one session id tied to that
 * presence. init runs a first search and schedules a daemon timer task that checks again every
 * interval milliseconds. Each check that finds no key clears the session id and logs a failure
 * banner, and it can end the JVM when configured. Public methods synchronize on the manager, while
 * the timer task locks itself before calling into them.
 */
package au.com.obbetix.localsecurity.dongle;

import au.com.obbetix.localsecurity.LocalSecurityFranchise;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The Dongle Manager.
 *
 */
public class DongleManager
{
    private static Logger log = Logger.getLogger(DongleManager.class);
    /**
     * Created eagerly when the class loads; the private constructor means getInstance always
     * returns this object.
     */
    private static DongleManager instance = new DongleManager();
    /**
     * Daemon thread, so the timer does not keep the JVM alive; only init schedules tasks on it.
     */
    private final Timer timer = new Timer("PeriodicDongleCheckTimer", true);
    /**
     * Check period in milliseconds, 60000 (one minute) by default and overwritten by init.
     */
    long interval = 60000L;
    private Dongle haspDongle = new HASPDongle();
    private Dongle microGuardDongle = new MicroGuardDongle();
    /**
     * Set only after the first search and the scheduling both succeed.
     */
    private boolean initialized;
    private boolean dongleConnected;
    /**
     * When true, a failed periodic check logs at fatal level and exits the JVM with status -1;
     * otherwise it only logs a warning.
     */
    private boolean isExitDongleCheckError;
    /**
     * Null means no valid session. It is cleared whenever the key is found missing or a mismatched
     * id is presented.
     */
    private String currentDongleSessionId = null;

    /**
     * Instantiates a new dongle manager.
     */
    private DongleManager()
    {
    }

    /**
     * Gets the single instance of DongleManager.
     *
     * @return single instance of DongleManager
     */
    public static DongleManager getInstance()
    {
        return instance;
    }

    /**
     * Set dongle connected.
     *
     * @param dongleConnected
     */
    protected void setDongleConnected(boolean dongleConnected)
    {
        this.dongleConnected = dongleConnected;
    }

    /**
     * Checks if is initialized.
     *
     * @return true, if is initialized
     */
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Init.
     *
     * @param isExitDongleCheckError
     * @param interval
     */
    public void init(boolean isExitDongleCheckError, int interval)
    {
        // The first check is delayed by one interval, so with 60000 it runs a minute after init.
        // If the search or the scheduling throws, initialized stays false and the key is marked
        // absent.
        synchronized (this)
        {
            try
            {
                this.isExitDongleCheckError = isExitDongleCheckError;
                this.interval = interval;
                this.dongleConnected = exists();
                timer.schedule(new PeriodicDongleCheckTimerTask(), interval, interval);
                initialized = true;
            }
            catch (Exception exception)
            {
                this.resetVars(exception);
            }
        }
    }

    /**
     * Returns the dongle connection status, searching for a dongle again if none was connected.
     *
     * @return true, if dongle is connected
     */
    public boolean isDongleConnected()
    {
        // When not connected, a full search runs. When connected, only the live status of the
        // current type's driver is asked, and the flag is cleared only on a negative answer. Types
        // other than HASP and MICROGUARD match no case, so isConnected stays false and the flag
        // drops.
        synchronized (this)
        {
            try
            {
                if (!this.dongleConnected)
                {
                    this.dongleConnected = exists();
                }
                else
                {
                    boolean isConnected = false;
                    switch (Dongle.localSecurityType)
                    {
                        case HASP:
                        {
                            isConnected = haspDongle.getCurrentStatus();
                            break;
                        }

                        case MICROGUARD:
                        {
                            isConnected = microGuardDongle.getCurrentStatus();
                            break;
                        }
                    }

                    if (!isConnected)
                    {
                        this.dongleConnected = isConnected;
                    }
                }

                // Any loss invalidates the session, so clients must obtain a new id once the key
                // returns.
                if (!this.dongleConnected)
                {
                    invalidateCurrentDongleSession();
                }
            }
            catch (Exception exception)
            {
                this.resetVars(exception);
            }

            return this.dongleConnected;
        }
    }

    /**
     * Read the dongle.
     *
     * @param localSecurityFranchise
     * @return
     */
    public DongleLicenseProfile read(LocalSecurityFranchise localSecurityFranchise)
    {
        // Exceptions are logged and mark the key disconnected, and null is returned in that case.
        synchronized (this)
        {
            try
            {
                return readDongle(localSecurityFranchise);
            }
            catch (Exception exception)
            {
                this.resetVars(exception);
            }

            return null;
        }
    }

    /**
     * Create new unique dongle session id.
     *
     * @return returns the new/current session id
     */
    public String createDongleSessionId()
    {
        // Replaces any earlier id, so only the most recently created one validates.
        synchronized (this)
        {
            currentDongleSessionId = UUID.randomUUID().toString();
        }

        return currentDongleSessionId;
    }

    /**
     * Validate dongle session id previously created.
     *
     * @param dongleSessionId
     * @return true if dongle session id is valid and matches current dongle session id, false if not
     */
    public boolean validateDongleSessionId(String dongleSessionId)
    {
        // A mismatch, including a null argument, also clears the current id, so one wrong attempt
        // forces a new id to be created. With no current id, every call returns false.
        boolean validated = false;
        synchronized (this)
        {
            if (currentDongleSessionId != null)
            {
                validated = currentDongleSessionId.equals(dongleSessionId);
                if (!validated)
                {
                    invalidateCurrentDongleSession();
                }
            }
            else
            {
                validated = false;
            }
        }

        return validated;
    }

    /**
     * Get current server dongle session id.
     *
     * @return dongle session id or null
     */
    public String getDongleSessionId()
    {
        synchronized (this)
        {
            return currentDongleSessionId;
        }
    }

    /**
     * Only the exception message is logged, and only when debug logging is enabled.
     */
    private void resetVars(Exception ex)
    {
        this.dongleConnected = false;

        if (log.isDebugEnabled())
        {
            log.debug(ex.getMessage());
        }
    }

    /**
     * Tries HASP up to 5 times, then MicroGuard up to 5 times, stopping at the first success, so
     * with no key it makes 10 driver calls. The local variable shadows the field; callers store
     * the result.
     */
    private boolean exists()
    {
        boolean dongleConnected = false;
        for (int i = 0; ((!dongleConnected) && (i < 5)); i++)
        {
            dongleConnected = this.haspDongle.exists();
        }

        for (int i = 0; ((!dongleConnected) && (i < 5)); i++)
        {
            dongleConnected = this.microGuardDongle.exists();
        }

        return dongleConnected;
    }

    /**
     * Only HASP and MICROGUARD read a profile; any other type, including HASP_SPECIFIC, yields
     * null. No serial validation is applied here.
     */
    private DongleLicenseProfile readDongle(LocalSecurityFranchise localSecurityFranchise)
    {
        DongleLicenseProfile licenseProfile = null;

        switch (Dongle.localSecurityType)
        {
            case HASP:
            {
                licenseProfile = this.haspDongle.read(localSecurityFranchise);
                break;
            }

            case MICROGUARD:
            {
                licenseProfile = this.microGuardDongle.read(localSecurityFranchise);
                break;
            }
        }

        return licenseProfile;
    }

    private void invalidateCurrentDongleSession()
    {
        // clear the dongle session id
        currentDongleSessionId = null;
    }

    /**
     * The same banner is logged at fatal level when the service will exit and at warn level
     * otherwise.
     */
    private void logDongleFailureMessage(boolean inError)
    {
        StringBuilder logMsg = new StringBuilder();
        logMsg.append("\n***************************************************************************");
        logMsg.append("\n*               EPC WEBSERVICE DONGLE CHECK - FAILURE                     *");
        logMsg.append("\n***************************************************************************");

        if (inError)
        {
            log.fatal(logMsg);
        }
        else
        {
            log.warn(logMsg);
        }
    }

    /**
     * Periodic dongle check timer task.
     */
    private class PeriodicDongleCheckTimerTask extends TimerTask
    {
        /**
         * Perform a periodic dongle check.
         */
        @Override
        public void run()
        {
            // Locks the task object, not the manager; isDongleConnected takes the manager lock
            // itself. The result is written to the field directly and again through the singleton
            // setter, and both refer to the same object.
            synchronized (this)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Running periodic dongle checks...");
                }

                DongleManager.this.dongleConnected = DongleManager.this.isDongleConnected();
                DongleManager.getInstance().setDongleConnected(DongleManager.this.dongleConnected);
                // On failure the session is cleared and the banner is logged. The process exits
                // with -1 only if init enabled that behaviour.
                if (!DongleManager.this.dongleConnected)
                {
                    invalidateCurrentDongleSession();
                    logDongleFailureMessage(isExitDongleCheckError);
                    if (isExitDongleCheckError)
                    {
                        log.fatal("EPC SERVICE IS NOW EXITING JVM!!");
                        System.exit(-1);
                    }
                }

                if (log.isDebugEnabled())
                {
                    log.debug("Finished running periodic dongle checks...");
                }
            }
        }
    }
}
