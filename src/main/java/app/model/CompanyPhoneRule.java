/*
 * Plain holder for one phone rule as five strings, each constructor parameter stored in the field
 * of the same name.
 */
package app.model;

/**
 * One row of Directory/CompanyPhoneRule, stored in the companyRuleBase table: the phone number
 * of a target company as seen from a source company.
 */
public class CompanyPhoneRule {
    public String sCompanyId;
    public String sCompanyCode;
    public String tCompanyId;
    public String tCompanyCode;
    public String tCompanyPhone;

    /**
     * No checks: null or empty values are kept as given.
     */
    public CompanyPhoneRule(String sCompanyId, String sCompanyCode, String tCompanyId,
                            String tCompanyCode, String tCompanyPhone) {
        this.sCompanyId = sCompanyId;
        this.sCompanyCode = sCompanyCode;
        this.tCompanyId = tCompanyId;
        this.tCompanyCode = tCompanyCode;
        this.tCompanyPhone = tCompanyPhone;
    }
}
