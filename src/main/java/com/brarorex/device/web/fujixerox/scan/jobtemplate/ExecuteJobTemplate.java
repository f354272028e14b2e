package com.brarorex.device.web.fujixerox.scan.jobtemplate;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root request element "ExecuteJobTemplate". FIELD access means JAXB reads and writes the
 * annotated fields directly, so the getters and setters below play no part in marshalling or
 * unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "jobTemplate"
})
@XmlRootElement(name = "ExecuteJobTemplate")
public class ExecuteJobTemplate {

    // This element sets no namespace attribute, while every element nested below names its own.
    // Changing either side changes the element's qualified name.
    @XmlElement(name = "JobTemplate")
    protected JobTemplate jobTemplate;

    /**
     * Gets the value of the jobTemplate property.
     * 
     * @return
     *     possible object is
     *     {@link ExecuteJobTemplate.JobTemplate }
     *     
     */
    public JobTemplate getJobTemplate() {
        return jobTemplate;
    }

    /**
     * Sets the value of the jobTemplate property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExecuteJobTemplate.JobTemplate }
     *     
     */
    public void setJobTemplate(JobTemplate value) {
        this.jobTemplate = value;
    }


    // propOrder fixes the output order, so the header is always written before the template body.
    // Reordering this list reorders the XML.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "jobTemplateHeader",
        "jobTemplate"
    })
    public static class JobTemplate {

        // Both children of this wrapper use the management jobTemplate namespace. The header's own
        // child uses a different one.
        @XmlElement(name = "JobTemplateHeader", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate")
        protected JobTemplateHeader jobTemplateHeader;
        @XmlElement(name = "JobTemplate", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate")
        protected Template jobTemplate;

        /**
         * Gets the value of the jobTemplateHeader property.
         * 
         * @return
         *     possible object is
         *     {@link ExecuteJobTemplate.JobTemplate.JobTemplateHeader }
         *     
         */
        public JobTemplateHeader getJobTemplateHeader() {
            return jobTemplateHeader;
        }

        /**
         * Sets the value of the jobTemplateHeader property.
         * 
         * @param value
         *     allowed object is
         *     {@link ExecuteJobTemplate.JobTemplate.JobTemplateHeader }
         *     
         */
        public void setJobTemplateHeader(JobTemplateHeader value) {
            this.jobTemplateHeader = value;
        }

        /**
         * Gets the value of the jobTemplate property.
         * 
         * @return
         *     possible object is
         *     {@link ExecuteJobTemplate.JobTemplate.Template }
         *     
         */
        public Template getJobTemplate() {
            return jobTemplate;
        }

        /**
         * Sets the value of the jobTemplate property.
         * 
         * @param value
         *     allowed object is
         *     {@link ExecuteJobTemplate.JobTemplate.Template }
         *     
         */
        public void setJobTemplate(Template value) {
            this.jobTemplate = value;
        }

        
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate", propOrder = {
            "jobTemplate"
        })
        public static class JobTemplateHeader {

            // This "JobTemplate" is in the ssm/jobTemplate namespace, which has no "management"
            // segment, so it binds to the jp.co.fujixerox type and not to Template. The two
            // same-named elements differ only by namespace.
            @XmlElement(name = "JobTemplate", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/jobTemplate")
            protected jp.co.fujixerox._2003._12.ssm.jobtemplate.JobTemplate jobTemplate;

            /**
             * Gets the value of the jobTemplate property.
             * 
             * @return
             *     possible object is
             *     {@link jp.co.fujixerox._2003._12.ssm.jobtemplate.JobTemplate }
             *     
             */
            public jp.co.fujixerox._2003._12.ssm.jobtemplate.JobTemplate getJobTemplate() {
                return jobTemplate;
            }

            /**
             * Sets the value of the jobTemplate property.
             * 
             * @param value
             *     allowed object is
             *     {@link jp.co.fujixerox._2003._12.ssm.jobtemplate.JobTemplate }
             *     
             */
            public void setJobTemplate(jp.co.fujixerox._2003._12.ssm.jobtemplate.JobTemplate value) {
                this.jobTemplate = value;
            }

        }


        // Unlike the other nested types, this is a named schema type "JobTemplate" in the
        // management namespace. The Java name Template therefore differs from the schema name.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "JobTemplate", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate", propOrder = {
            "rawData"
        })
        public static class Template {

            @XmlElement(name = "RawData", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate")
            protected RawData rawData;

            /**
             * Gets the value of the rawData property.
             * 
             * @return
             *     possible object is
             *     {@link ExecuteJobTemplate.JobTemplate.Template.RawData }
             *     
             */
            public RawData getRawData() {
                return rawData;
            }

            /**
             * Sets the value of the rawData property.
             * 
             * @param value
             *     allowed object is
             *     {@link ExecuteJobTemplate.JobTemplate.Template.RawData }
             *     
             */
            public void setRawData(RawData value) {
                this.rawData = value;
            }/**
             * <xs:complexType>
<xs:sequence>
<xs:any processContents='lax'/>
</xs:sequence>
</xs:complexType>         
             * 
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate", propOrder = {
                "any"
            })
            public static class RawData {

                // Lax wildcard: a child element whose type JAXB knows is unmarshalled to that
                // class, and any other arrives as a DOM Element. The field is a single Object, so
                // it holds one element, not a list.
                @XmlAnyElement(lax = true)
                protected Object any;

                /**
                 * Gets the value of the any property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link Element }
                 *     {@link Object }
                 *     
                 */
                public Object getAny() {
                    return any;
                }

                /**
                 * Sets the value of the any property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link Element }
                 *     {@link Object }
                 *     
                 */
                public void setAny(Object value) {
                    this.any = value;
                }

            }

        }

    }
}
