// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.security;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Holds an authenticated user's details as one AuthenticationType and fourteen strings, and JAXB
 * binds each field directly. The AuthenticationType enum here has only OTHER. userGroups is one
 * plain string, not a list. No field is derived from another, so fullyQualifiedUserName is not
 * built from domain and userName. The fifteen-argument constructor takes its values in field
 * order. toString prints every field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticatedUserInfo {

    protected AuthenticationType authenticationType;
    protected String userName;
    protected String fullyQualifiedUserName;
    protected String displayName;
    protected String domain;
    protected String department;
    protected String phoneNumber;
    protected String officeLocation;
    protected String homeFolderPath;
    protected String faxNumber;
    protected String employeeId;
    protected String userGroups;
    protected String emailAddress;
    protected String userPrincipalName;
    protected String securityId;

    public AuthenticatedUserInfo() {
    }

    public AuthenticatedUserInfo(final AuthenticationType authenticationType, final String userName, final String fullyQualifiedUserName, final String displayName, final String domain, final String department, final String phoneNumber, final String officeLocation, final String homeFolderPath, final String faxNumber, final String employeeId, final String userGroups, final String emailAddress, final String userPrincipalName, final String securityId) {
        this.authenticationType = authenticationType;
        this.userName = userName;
        this.fullyQualifiedUserName = fullyQualifiedUserName;
        this.displayName = displayName;
        this.domain = domain;
        this.department = department;
        this.phoneNumber = phoneNumber;
        this.officeLocation = officeLocation;
        this.homeFolderPath = homeFolderPath;
        this.faxNumber = faxNumber;
        this.employeeId = employeeId;
        this.userGroups = userGroups;
        this.emailAddress = emailAddress;
        this.userPrincipalName = userPrincipalName;
        this.securityId = securityId;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(final AuthenticationType value) {
        this.authenticationType = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String value) {
        this.userName = value;
    }

    public String getFullyQualifiedUserName() {
        return fullyQualifiedUserName;
    }

    public void setFullyQualifiedUserName(final String value) {
        this.fullyQualifiedUserName = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String value) {
        this.displayName = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(final String value) {
        this.domain = value;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(final String value) {
        this.department = value;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(final String value) {
        this.phoneNumber = value;
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public void setOfficeLocation(final String value) {
        this.officeLocation = value;
    }

    public String getHomeFolderPath() {
        return homeFolderPath;
    }

    public void setHomeFolderPath(final String value) {
        this.homeFolderPath = value;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(final String value) {
        this.faxNumber = value;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(final String value) {
        this.employeeId = value;
    }

    public String getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(final String value) {
        this.userGroups = value;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(final String value) {
        this.emailAddress = value;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(final String value) {
        this.userPrincipalName = value;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(final String value) {
        this.securityId = value;
    }

    @Override
    public String toString() {
        return "AuthenticatedUserInfo{" + "authenticationType=" + authenticationType
                + ", userName=" + userName
                + ", fullyQualifiedUserName=" + fullyQualifiedUserName
                + ", displayName=" + displayName
                + ", domain=" + domain
                + ", department=" + department
                + ", phoneNumber=" + phoneNumber
                + ", officeLocation=" + officeLocation
                + ", homeFolderPath=" + homeFolderPath
                + ", faxNumber=" + faxNumber
                + ", employeeId=" + employeeId
                + ", userGroups=" + userGroups
                + ", emailAddress=" + emailAddress
                + ", userPrincipalName=" + userPrincipalName
                + ", securityId=" + securityId + "}";
    }
}
