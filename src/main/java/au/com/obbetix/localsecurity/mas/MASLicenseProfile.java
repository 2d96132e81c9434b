package au.com.obbetix.localsecurity.mas;

import au.com.obbetix.epc.data.object.CodeDescriptionPair;
import au.com.obbetix.localsecurity.LicenseProfile;

import java.util.List;

/**
 * The licence profile that the licence server sends for a franchise. The inner setters let
 * MASSecurity fill the protected fields of LicenseProfile.
 */
public class MASLicenseProfile extends LicenseProfile {

    /**
     * The serial number is the licence id, as for a dongle.
     */
    @Override
    public String getLicenseId() {
        return Long.toString(getSerialNumber());
    }

    void innerSetFranchise(String franchiseCode) { setFranchise(franchiseCode); }

    void innerSetSerialNumber(long serialNumber) { setSerialNumber(serialNumber); }

    void innerSetPriceLevel(int level) { setPriceLevel(level); }

    void innerSetDataLanguage(String dataLanguage) { setDataLanguage(dataLanguage); }

    void innerSetAppLanguage(int appLanguage) { setAppLanguage(appLanguage); }

    void innerSetRegion(int region) { setRegion(region); }

    /**
     * Maps with the profile's security type, so setLocalSecurityType must come first.
     */
    void innerSetMarket(long market) { setMarket(market); }

    void innerSetDealerType(String dealerType) { setDealerType(dealerType); }

    void innerSetDealerCategory(int dealerCategory) { setDealerCategory(dealerCategory); }

    void innerSetDataSupport(List<CodeDescriptionPair> dataSupport) { setDataSupport(dataSupport); }

    void innerSetCatalogueSupport(List<String> catalogueSupport) { setCatalogueSupport(catalogueSupport); }

    void innerSetVehicleSupport(List<String> vehicleSupport) { setVehicleSupport(vehicleSupport); }
}
