/*
 * Holds one dial rule as ten strings that the constructor copies unchanged, in argument order. The
 * s-prefixed fields describe the calling side, and the t-prefixed fields describe the destination
 * and its tPrefix. All ten have the same type, so swapping two constructor arguments compiles
 * without error; keep the argument order in step with each caller.
 */
package app.model;

/**
 * One row of Directory/PhoneRule, stored in the ruleBase table: the prefix to dial from a source
 * company location (s_) to a target company phone type (t_).
 */
public class PhoneRule {
    public String companyId;
    public String sCompanyCode;
    public String sInCompany;
    public String sSipCode;
    public String sSipLocation;
    public String tPhoneType;
    public String tCompanyCode;
    public String tPrefix;
    public String tSipCode;
    public String tSipLocation;

    public PhoneRule(String companyId, String sCompanyCode, String sInCompany, String sSipCode,
                     String sSipLocation, String tPhoneType, String tCompanyCode, String tPrefix,
                     String tSipCode, String tSipLocation) {
        this.companyId = companyId;
        this.sCompanyCode = sCompanyCode;
        this.sInCompany = sInCompany;
        this.sSipCode = sSipCode;
        this.sSipLocation = sSipLocation;
        this.tPhoneType = tPhoneType;
        this.tCompanyCode = tCompanyCode;
        this.tPrefix = tPrefix;
        this.tSipCode = tSipCode;
        this.tSipLocation = tSipLocation;
    }
}
