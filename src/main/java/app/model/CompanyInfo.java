/*
 * Plain holder for one company location, with every value, coordinates included, kept as the
 * received string.
 */
package app.model;

/**
 * One company location from Directory location data, stored in the locationBase table. All
 * values stay strings as received.
 */
public class CompanyInfo {
    public String companyId;
    public String companyCode;
    public String companyName;
    public String siteCode;
    public String country;
    public String area;
    public String inCompany;
    public String longitude;
    public String latitude;
    public String scope;
    public String companyPhone;

    /**
     * Eleven string parameters in a row, so arguments in the wrong order still compile. Longitude
     * and latitude stay text and must be parsed before any arithmetic; null or empty values pass
     * through unchecked.
     */
    public CompanyInfo(String companyId, String companyCode, String companyName, String siteCode,
                       String country, String area, String inCompany, String longitude,
                       String latitude, String scope, String companyPhone) {
        this.companyId = companyId;
        this.companyCode = companyCode;
        this.companyName = companyName;
        this.siteCode = siteCode;
        this.country = country;
        this.area = area;
        this.inCompany = inCompany;
        this.longitude = longitude;
        this.latitude = latitude;
        this.scope = scope;
        this.companyPhone = companyPhone;
    }
}
