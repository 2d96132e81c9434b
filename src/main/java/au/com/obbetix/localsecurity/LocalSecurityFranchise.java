/*
 * Fixed set of franchises, each with a code, description, numeric id and starting block; NONE uses
 * -1 for both numbers. mapFranchise matches a code while ignoring case and falls back to NONE for
 * any unmatched code, including null, since equalsIgnoreCase(null) is false.
 */
package au.com.obbetix.localsecurity;

import org.apache.log4j.Logger;

public enum LocalSecurityFranchise {
    NONE("NONE", "No Franchise", -1, -1),
    HYW("HYW", "Hyundai", 0x0400, 0x008C),
    KIA("KIA",  "Kia", 0x1000, 0x00B0);


    private static Logger log = Logger.getLogger(LocalSecurityFranchise.class);
    private int id;
    private String code;
    private String description;
    private int startingBlock;

    LocalSecurityFranchise(String code, String description, int id, int startingBlock) {
        this.id = id;
        this.code = code;
        this.description = description;
        this.startingBlock = startingBlock;
    }

    public String getFranchiseCode() {
        return this.code;
    }

    public int getFranchiseID() {
        return id;
    }

    public int getStartingBlock() {
        return startingBlock;
    }

    public String getFranchiseDescription() {
        return this.description;
    }

    /**
     * Example: "kia" maps to KIA and "XYZ" maps to NONE; the code is logged at debug level first.
     */
    public static LocalSecurityFranchise mapFranchise(String franchiseCode) {
      log.debug(franchiseCode);
        for (LocalSecurityFranchise value : LocalSecurityFranchise.values()) {
            if (value.code.equalsIgnoreCase(franchiseCode)) {
                return value;
            }
        }

        return NONE;
    }

}
