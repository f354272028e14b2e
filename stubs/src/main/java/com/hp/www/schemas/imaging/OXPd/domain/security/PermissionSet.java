// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.security;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class PermissionSet {

    protected List<String> permissionId;

    public PermissionSet() {
    }

    public PermissionSet(final List<String> permissionId) {
        this.permissionId = permissionId;
    }

    public List<String> getPermissionId() {
        if (permissionId == null) {
            permissionId = new ArrayList<>();
        }
        return permissionId;
    }

    @Override
    public String toString() {
        return "PermissionSet{" + "permissionId=" + permissionId + "}";
    }
}
