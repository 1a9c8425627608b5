/*
 * Plain holder for another person's QCall account data. It has no constructor, so every string
 * starts as null and every flag as false until set.
 */
package app.model;

/**
 * QCall account of another person, as returned by the FreeCall person queries and cached in the
 * sipInfo table (ContactTable type 9).
 */
public class ContactRecord {
    /** AccountID: the person's QCall account, dialled for QCall calls. */
    public String accountId;
    public String companyId;
    /** AliasAccount: shown instead of the account when present. */
    public String aliasAccount;
    public String freeCallAccount;
    /** CompanyPBXCode: the person's company PBX code, put in front of site numbers. */
    public String companyPbxCode;
    /** SideCode: the person's site code, put in front of extensions. */
    public String sideCode;
    /** SideCodeMVPN: put in front of MVPN numbers. */
    public String sideCodeMvpn;
    /** CanUseVOIP */
    public boolean canUseVoip;
    /**
     * Like every flag here, it starts false until a caller sets it.
     */
    public boolean canReceiveExtFree;
    /** IsCanCallFromPBX */
    public boolean canCallFromPbx;
    /** IsHaveSettingPBX */
    public boolean haveSettingPbx;
    /** IsRegisterApp: the person has the app installed and registered. */
    public boolean registeredApp;
    /** IsEffectiveAccount: the person's account may receive calls. */
    public boolean effectiveAccount;
}
