/*
 * Abstract holder for the attributes of one license, filled in by subclasses through protected
 * setters and read through public getters. Several setters turn raw int or String codes into
 * Language, DealerType or Country values through mapping helpers. setMarket also passes the
 * current localSecurityType to its mapping, so that type must be set before the market. The list
 * setters keep the caller's list object, and only getPriceLevels replaces a null list with an
 * empty one. getAppLanguage answers from the JVM default locale, not from the stored application
 * language.
 */
package au.com.obbetix.localsecurity;

import au.com.obbetix.epc.data.object.CodeDescriptionPair;
import au.com.obbetix.globalization.Country;
import au.com.obbetix.globalization.Language;
import au.com.obbetix.localsecurity.franchise.ApplicationLanguage;
import au.com.obbetix.localsecurity.franchise.DataLanguage;
import au.com.obbetix.localsecurity.franchise.DealerLocation;
import au.com.obbetix.localsecurity.franchise.DealerType;
import au.com.obbetix.localsecurity.franchise.LicensePriceLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Super class representing all the information stored in a dongle
 * or a server
 *
 */

public abstract class LicenseProfile {
	/**
	 * Read by setMarket, so it needs a value before setMarket is called.
	 */
	protected LocalSecurityType localSecurityType;
	protected String franchise;
	protected long serialNumber;
	/**
	 * Written by setAppLanguage but not read by getAppLanguage.
	 */
	protected Language appLanguage;
	protected Language dataLanguage;
	protected int numLicense;
	protected int priceLevel;
	protected DealerType dealerType;
	protected int dealerCategory;
	protected Country market;
	protected int region;
	/**
	 * The list fields hold whatever list their setter received and stay null until set, so their
	 * getters, other than getPriceLevels, can return null.
	 */
	protected List<CodeDescriptionPair> dataSupport;
	protected List<String> vehicleSupport;
	protected List<String> catalogueSupport;
	protected List<LicensePriceLevel> licensePriceLevels;
	
	public LocalSecurityType getLocalSecurityType() {
		return localSecurityType;
	}

	public void setLocalSecurityType(LocalSecurityType localSecurityType) {
		this.localSecurityType = localSecurityType;
	}

	protected void setFranchise(String franchise) {
		this.franchise = franchise;
	}
	
	public String getFranchise() {
		return franchise;
	}

	protected void setSerialNumber(long serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public long getSerialNumber() {
		return serialNumber;
	}
	
	protected void setAppLanguage(int appLanguage) {
		this.appLanguage = ApplicationLanguage.mapApplicationLanguage(appLanguage);
	}
	
	public Language getAppLanguage() {
		return getUserOperatingSystemLanguage();
	}
	
	protected void setDataLanguage(int dataLanguage) {
		this.dataLanguage = DataLanguage.mapDataLanguage(dataLanguage);
	}
	
	protected void setDataLanguage(String dataLanguage) {
		this.dataLanguage = DataLanguage.mapDataLanguage(dataLanguage);
	}
	
	public Language getDataLanguage() {
		return dataLanguage;
	}
	
	protected void setNumberOfLicence(int numLicense) {
		this.numLicense = numLicense;
	}
	
	public int getNumberOfLicence() {
		return numLicense;
	}
	
	protected void setPriceLevel(int priceLevel) {
		this.priceLevel = priceLevel;
	}
	
	protected int getPriceLevel() {
		return priceLevel;
	}
	
	/**
	 * When no levels were set, a new empty list is built on each call, so items added to it are
	 * not stored.
	 */
	public List<LicensePriceLevel> getPriceLevels() {
		if (licensePriceLevels != null) {
			return licensePriceLevels;
		}

		return new ArrayList<LicensePriceLevel>();
	}
	
	protected void setPriceLevels(List<LicensePriceLevel> licensePriceLevels) {
		this.licensePriceLevels = licensePriceLevels;
	}
	
	protected void setDealerType(int dealerType) {
		this.dealerType = DealerType.mapDealerType(dealerType);
	}
	
	protected void setDealerType(String dealerType) {
		this.dealerType = DealerType.mapDealerType(dealerType);
	}
	
	public DealerType getDealerType() {
		return dealerType;
	}
	
	protected void setDealerCategory(int dealerCategory) {
		this.dealerCategory = dealerCategory;
	}
	
	public int getDealerCategory() {
		return dealerCategory;
	}
	
	protected void setRegion(int region) {
		this.region = region;
	}
	
	public int getRegion() {
		return region;
	}
	
	/**
	 * The same raw market code can map to a different Country depending on localSecurityType,
	 * which is read here at call time.
	 */
	protected void setMarket(long market) {
		this.market = DealerLocation.mapDealerLocation(market, localSecurityType);
	}
	
	public Country getMarket() {
		return market;
	}
	
	protected void setDataSupport(List<CodeDescriptionPair> dataSupport) {
		this.dataSupport = dataSupport;
	}
	
	public List<CodeDescriptionPair> getDataSupport() {
		return dataSupport;
	}
	
	protected void setVehicleSupport(List<String> vehicleSupport) {
		this.vehicleSupport = vehicleSupport;
	}
	
	public List<String> getVehicleSupport() {
		return vehicleSupport;
	}
	
	protected void setCatalogueSupport(List<String> catalogueSupport) {
		this.catalogueSupport = catalogueSupport;
	}
	
	public List<String> getCatalogueSupport() {
		return catalogueSupport;
	}
	
	public abstract String getLicenseId();

	/**
	 * Only the language part of the default locale is used, except for Chinese: zh with country CN
	 * gives "zh-cn", while zh with TW, HK or no country gives "zh-tw"; en_AU gives just "en".
	 */
	protected Language getUserOperatingSystemLanguage() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();

		if (language.equalsIgnoreCase("zh")) {
			String country = Locale.getDefault().getCountry();
			language = country.equalsIgnoreCase("cn") ? "zh-cn" : "zh-tw";
		}

		return Language.getLanguage(language);
	}
}
