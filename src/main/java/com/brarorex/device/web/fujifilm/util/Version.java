/*
 * Parses a dotted version string such as "2.5" or "2.5.1" into three integers and orders versions
 * numerically, field by field. A missing third component becomes 0, so "2.5" equals "2.5.0".
 * equals and hashCode both rest on the same three fields, which keeps them consistent.
 */
package com.brarorex.device.web.fujifilm.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import javax.annotation.Nullable;

/**
 * This class provides version comparisons to give capability for feature matching by versions
 * 
 */
public class Version implements Comparable<Version>
{
    public static final String INVALID_VERSION_FORMAT_MSG = "Invalid version format";
    
    private final int major, minor, other;

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }
    
    public int getOther()
    {
        return other;
    }
    
    public Version(final String version)
    {
        Preconditions.checkArgument(version != null);
        
        String[] components = version.split("\\.");
        
        // A string without a dot fails here with IllegalStateException. A non-numeric part fails
        // later in parseInt with NumberFormatException, and any parts after the third are ignored.
        Preconditions.checkState(components.length > 1, INVALID_VERSION_FORMAT_MSG);
        
        this.major = Integer.parseInt(components[0]);
        this.minor = Integer.parseInt(components[1]);
        this.other = components.length > 2 ? Integer.parseInt(components[2]) : 0; //third component is optional
    }
    
    /**
     * Fields are compared as numbers, not text, so 1.10 sorts after 1.9. A null argument counts as
     * lower than any version.
     */
    @Override
    public int compareTo(@Nullable Version that)
    {
        if (that == null)
        {
            return 1;
        }
        return ComparisonChain.start()
                .compare(this.major, that.major)
                .compare(this.minor, that.minor)
                .compare(this.other, that.other)
                .result();
    }
    
    
    @Override
    public boolean equals(@Nullable Object that){
        if (this == that)
            return true;
        if(!(that instanceof Version))
            return false;
        
        return this.compareTo((Version)that) == 0;
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(major, minor, other);
    }
    
    @Override
    public String toString(){
        return MoreObjects.toStringHelper(getClass())
                .add("major", major)
                .add("minor", minor)
                .add("other", other)
                .omitNullValues()
                .toString();
    }
}
