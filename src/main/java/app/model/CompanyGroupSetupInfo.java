/*
 * Holds one partner company group with the user's settings for it, every value kept as the string
 * received. The constructor stores the server's parameters under fields with different names, so
 * the field names do not show which argument filled them.
 */
package app.model;

import java.util.ArrayList;

/**
 * A partner company group and the user's settings for it (PartnerDirectory group detail and
 * enjoined group list). primaryValue and secondaryValue are the admin and member counts ("*" for
 * all members), forwardingId and forwardingName the agent calls are forwarded to, options the
 * fields that can be hidden. Values not in a reply are null.
 */
public class CompanyGroupSetupInfo {
    public String partnerCompanyGroupId;
    public String partnerCompanyGroupName;
    public String myCompanyId;
    public String companyName;
    public String myEmployeeId;
    public String userCampId;
    public String dataType;
    public String companyCloudType;
    /**
     * The allow flags stay strings as given and are not turned into booleans.
     */
    public String allowViewMember;
    public String allowWithdrawGroup;
    public String allowJoinGroup;
    public String primaryValue;
    public String secondaryValue;
    public String partnerCompanyId;
    public String department;
    public String forwardingId;
    public String forwardingName;
    /**
     * The list is kept by reference, not copied.
     */
    public ArrayList<GroupSetupItem> options;

    public CompanyGroupSetupInfo(String companyGroupId, String companyGroupName, String companyId,
                                 String companyName, String employeeId, String userCampId, String dataType,
                                 String companyCloudType, String allowViewMember, String allowWithdrawGroup,
                                 String allowJoinGroup, String groupAdminCount, String groupMemberCount,
                                 String partnerCompanyId, String partnerCompanyName, String agentEmployeeId,
                                 String agentChineseName, ArrayList<GroupSetupItem> groupSetupList) {
        // Parameters do not map to fields of the same name: companyId goes to myCompanyId,
        // employeeId to myEmployeeId, groupAdminCount and groupMemberCount to primaryValue and
        // secondaryValue, partnerCompanyName to department, agentEmployeeId and agentChineseName
        // to forwardingId and forwardingName, and groupSetupList to options. Since almost all
        // parameters are strings, a misplaced argument still compiles, so calls must follow the
        // signature's order exactly.
        this.partnerCompanyGroupId = companyGroupId;
        this.partnerCompanyGroupName = companyGroupName;
        this.myCompanyId = companyId;
        this.companyName = companyName;
        this.myEmployeeId = employeeId;
        this.userCampId = userCampId;
        this.dataType = dataType;
        this.companyCloudType = companyCloudType;
        this.allowViewMember = allowViewMember;
        this.allowWithdrawGroup = allowWithdrawGroup;
        this.allowJoinGroup = allowJoinGroup;
        this.primaryValue = groupAdminCount;
        this.secondaryValue = groupMemberCount;
        this.partnerCompanyId = partnerCompanyId;
        this.department = partnerCompanyName;
        this.forwardingId = agentEmployeeId;
        this.forwardingName = agentChineseName;
        this.options = groupSetupList;
    }
}
