/*
 * Plain holder filled elsewhere. Its two methods turn the PBX code and the prefix flag into
 * yes-or-no answers used when dialing.
 */
package app.model;

/**
 * VoIP settings of the signed-in account, as returned by FreeCall/CheckAuthorization_V4 and kept
 * in the system preferences under the "fc_a_" keys (see CallHelper.loadVoipSettings).
 */
public class AccountInfo {
    public String accountId;
    public String companyId;
    /** CanUseVOIP: the account may place VoIP calls at all. */
    public boolean useVoip;
    /** CanCallOutLine: the account may call outside numbers through the PBX. */
    public boolean callOutLine;
    /** CanCallGlobalLine: the account may call international numbers through the PBX. */
    public boolean callGlobalLine;
    /** CompanyPBXCode: put in front of numbers routed through the company PBX. */
    public String compBxCode;
    /** CompanyPBXCodeForFreeCall: put in front of QCall (type 1) numbers. */
    public String compBxCodeFc;
    /** CompanyExtentionLength: length of an extension number without site code. */
    public int comExtLen;
    /** SideCode: the account's own site code. */
    public String comSiteCode;
    /**
     * The outside-line prefix; isOutLineEnabled decides whether it is left out of the dialled
     * number.
     */
    public String callOutPrefixCode;
    /** CanUseVOIPContent: the message to show when VoIP cannot be used. */
    public String canUseVoipContent;
    public String callOutPrefixCodeFlag;
    public String dialPadDefaultType;
    public String plant;
    /**
     * Like the other flags, these are false until filled.
     */
    public boolean sipIceEnable;
    public boolean sipSrtpEnable;
    public boolean doNotDisturb;

    /**
     * Calls other than QCall calls go through the PBX, which needs the company PBX code.
     */
    public boolean isOutboundEnabled() {
        // Null and empty both count as no PBX code. For example, compBxCode "" gives false.
        return compBxCode != null && compBxCode.length() > 0;
    }

    /**
     * True when the call-out prefix flag is set ("1" or "Y"); the PBX then adds the outside-line
     * prefix itself, so callOutPrefixCode is not put into the dialled number.
     */
    public boolean isOutLineEnabled() {
        // Y matches in any case, but 1 must match exactly. For example, "y" and "1" enable, while
        // "N", "0" or null disable.
        return "1".equals(callOutPrefixCodeFlag) || "Y".equalsIgnoreCase(callOutPrefixCodeFlag);
    }
}
