/*
 * JAXB binding for an ExecuteJobTemplate request element that carries a single job template.
 * ExecuteJobTemplate wraps a JobTemplate, which holds a JobTemplateHeader and a Template. The
 * header wraps a typed template object from a separate generated package. The Template wraps a
 * RawData element whose content is left open. All classes use field access, so the annotated
 * fields, not the getters, decide the XML shape.
 */
package com.brarorex.device.web.fujixerox.scan.jobtemplate;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"jobTemplate"})
@XmlRootElement(name = "ExecuteJobTemplate")
public class ExecuteJobTemplate {

    // No namespace is given here, so the JobTemplate child takes the namespace of the enclosing
    // ExecuteJobTemplate element.
    @XmlElement(name = "JobTemplate")
    protected JobTemplate jobTemplate;

    public JobTemplate getJobTemplate() {
        return jobTemplate;
    }

    public void setJobTemplate(JobTemplate jobTemplate) {
        this.jobTemplate = jobTemplate;
    }

    // Its two children are written in propOrder order: header first, then template body.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"jobTemplateHeader", "jobTemplate"})
    public static class JobTemplate {

        @XmlElement(name = "JobTemplateHeader", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate")
        protected JobTemplateHeader jobTemplateHeader;

        // This element and the header's inner element are both named JobTemplate; they are told
        // apart only by namespace, so changing either namespace changes which class unmarshals it.
        @XmlElement(name = "JobTemplate", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate")
        protected Template jobTemplate;

        public JobTemplateHeader getJobTemplateHeader() {
            return jobTemplateHeader;
        }

        public void setJobTemplateHeader(JobTemplateHeader jobTemplateHeader) {
            this.jobTemplateHeader = jobTemplateHeader;
        }

        public Template getJobTemplate() {
            return jobTemplate;
        }

        public void setJobTemplate(Template jobTemplate) {
            this.jobTemplate = jobTemplate;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"jobTemplate"}, namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate")
        public static class JobTemplateHeader {
            // This namespace differs from the one on the enclosing header element, so the typed
            // template comes from the jobtemplate package rather than this class tree.
            @XmlElement(name = "JobTemplate", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/jobTemplate")
            protected jp.co.fujixerox._2003._12.ssm.jobtemplate.JobTemplate jobTemplate;

            public jp.co.fujixerox._2003._12.ssm.jobtemplate.JobTemplate getJobTemplate() {
                return jobTemplate;
            }

            public void setJobTemplate(
                    jp.co.fujixerox._2003._12.ssm.jobtemplate.JobTemplate jobTemplate) {
                this.jobTemplate = jobTemplate;
            }
        }

        // This is named, unlike its anonymous siblings: it binds to the schema type JobTemplate in
        // the management namespace.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "JobTemplate", propOrder = {"rawData"}, namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate")
        public static class Template {
            @XmlElement(name = "RawData", namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate")
            protected RawData rawData;

            public RawData getRawData() {
                return rawData;
            }

            public void setRawData(RawData rawData) {
                this.rawData = rawData;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"any"}, namespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/jobTemplate")
            public static class RawData {
                // With lax set, a child element whose root is known to the JAXBContext is
                // unmarshalled into its bound class. Any other child stays a DOM Element, so
                // callers must check the runtime type of any.
                @XmlAnyElement(lax = true)
                protected Object any;

                public Object getAny() {
                    return any;
                }

                public void setAny(Object any) {
                    this.any = any;
                }
            }
        }
    }
}
