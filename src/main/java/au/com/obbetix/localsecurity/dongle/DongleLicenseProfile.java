package au.com.obbetix.localsecurity.dongle;

import au.com.obbetix.epc.data.object.CodeDescriptionPair;
import au.com.obbetix.localsecurity.LicenseProfile;
import au.com.obbetix.localsecurity.franchise.LicensePriceLevel;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The DongleLicenseProfile class represents a profile for specific features, services and products that a customer has
 * or has permission to use.  It has getters for all properties from the Dongle.
 *
 */
public class DongleLicenseProfile extends LicenseProfile
{
    private static Logger log = Logger.getLogger(DongleLicenseProfile.class);

    @Override
    public String getLicenseId()
    {
        // The serial number doubles as the license id, and DongleLicenseService.getSerialNumber
        // parses it back with Long.parseLong, so it must stay a plain decimal number.
        return Long.toString(this.getSerialNumber());
    }
    
    /**
     * method to allow protected setFranchise to be used outside the local security manager
     *
     * @param franchiseCode
     */
   void innerSetFranchise(String franchiseCode)
    {
       // Package-private, so only classes in the dongle package can set the franchise that
       // DongleLicenseService compares, ignoring case, on every licence request.
       setFranchise(franchiseCode);
    }

    /**
     * method to allow protected getPriceLevel to be used outside the local security manager
     *
     * @return
     */
    int innerGetPriceLevel()
    {
        return getPriceLevel();
    }

    /**
     * method to allow protected setPriceLevel to be used outside the local security manager
     *
     * @param level
     */
    void innerSetPriceLevel(int level)
    {
        setPriceLevel(level);
    }

    /**
     * method to allow protected setPriceLevels to be used outside the local security manager
     *
     * @param licensePriceLevels
     */
    void innerSetPriceLevels(List<LicensePriceLevel> licensePriceLevels)
    {
        setPriceLevels(licensePriceLevels);
    }
    
    /**
     * method to allow protected setSerialNumber to be used outside the local security manager
     *
     * @param serialNumber
     */
   void innerSetSerialNumber(long serialNumber)
    {
       // The value set here becomes the license id returned by getLicenseId.
       setSerialNumber(serialNumber);
    }
   
    /**
     * method to allow protected setNumberOfLicence to be used outside the local security manager
     *
     * @param numLicenses
     */
   void innerSetNumberOfLicences(int numLicenses)
    {
       // This count caps how many licences DongleLicenseService.acquireLicense hands out at once.
       setNumberOfLicence(numLicenses);
    }

    /**
     * method to allow protected setAppLanguage to be used outside the local security manager
     *
     * @param appLanguage
     */
    void innerSetAppLanguage(int appLanguage)
    {
        setAppLanguage(appLanguage);
    }

    /**
     * method to allow protected setDataLanguage to be used outside the local security manager
     *
     * @param dataLanguage
     */
   void innerSetDataLanguage(int dataLanguage)
    {
        // The int and String overloads both delegate to the matching parent setter.
        setDataLanguage(dataLanguage);
    }

    /**
     * method to allow protected setDataLanguage to be used outside the local security manager
     *
     * @param dataLanguage
     */
    void innerSetDataLanguage(String dataLanguage)
    {
        setDataLanguage(dataLanguage);
    }
 
    /**
     * method to allow protected setDealerType to be used outside the local security manager
     *
     * @param dealerType
     */
    void innerSetDealerType(int dealerType)
    {
        setDealerType(dealerType);
    }
 
    /**
     * method to allow protected setDealerType to be used outside the local security manager
     *
     * @param dealerType
     */
   void innerSetDealerType(String dealerType)
    {
        // The int and String overloads both delegate to the matching parent setter.
        setDealerType(dealerType);
    }

    /**
     * method to allow protected setDealerCategory to be used outside the local security manager
     *
     * @param dealerCategory
     */
   void innerSetDealerCategory(int dealerCategory)
    {
        setDealerCategory(dealerCategory);
    }
    
    /**
     * method to allow protected setRegion to be used outside the local security manager
     *
     * @param region
     */
    void innerSetRegion(int region)
    {
        setRegion(region);
    }

    /**
     * method to allow protected setMarket to be used outside the local security manager
     *
     * @param market
     */
    void innerSetMarket(long market)
    {
        setMarket(market);
    }

    /**
     * method to allow protected setVehicleSupport to be used outside the local security manager
     *
     * @param vehicleSupport
     */
    void innerSetVehicleSupport(List<String> vehicleSupport)
    {
        setVehicleSupport(vehicleSupport);
    }

    /**
     * method to allow protected setCatalogueSupport to be used outside the local security manager
     *
     * @param catalogueSupport
     */
    void innerSetCatalogueSupport(List<String> catalogueSupport)
    {
        setCatalogueSupport(catalogueSupport);
    }

    /**
     * method to allow protected setDataSupport to be used outside the local security manager
     *
     * @param dataSupport
     */
    void innerSetDataSupport(List<CodeDescriptionPair> dataSupport)
    {
        setDataSupport(dataSupport);
    }

}
