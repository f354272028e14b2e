package com.brarorex.device.web.fujifilm.scan.jobtemplate;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * ExecuteJobTemplate is the definition for the main XML document of the
 * Scan Application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "jobTemplate" })
@XmlRootElement(name = "ExecuteJobTemplate")
public class ExecuteJobTemplate
{
  // JAXB creates this class through the no-argument constructor when unmarshalling, so the
  // constructor must stay.
  public ExecuteJobTemplate()
  {
  }

  // With field access, JAXB reads and writes this field directly. Code added to the getter or
  // setter does not run during marshalling or unmarshalling.
  @XmlElement(name = "JobTemplate")
  protected ExecuteJobTemplate.JobTemplate jobTemplate;

  /**
   * Gets the value of the jobTemplate property.
   *
   * @return jobTemplate
   */
  public ExecuteJobTemplate.JobTemplate getJobTemplate()
  {
    return jobTemplate;
  }

  /**
   * Sets the value of the jobTemplate property.
   *
   * @param value
   *     allowed object is {@link JobTemplate }
   */
  public void setJobTemplate(ExecuteJobTemplate.JobTemplate value)
  {
    jobTemplate = value;
  }

  // Elements named JobTemplate appear at three levels of this document. Only their namespaces tell
  // them apart, so each namespace value must match the document exactly.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {
      "jobTemplateHeader",
      "jobTemplate"
  })
  public static class JobTemplate
  {
    public JobTemplate()
    {
    }

    // propOrder makes JAXB write this header before the JobTemplate sibling.
    @XmlElement(name = "JobTemplateHeader",
        namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/jobTemplate")
    protected JobTemplateHeader jobTemplateHeader;
    @XmlElement(name = "JobTemplate",
        namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/jobTemplate")
    protected Template jobTemplate;

    /**
     * Gets the value of the jobTemplateHeader property.
     *
     * @return jobTemplateHeader
     */
    public JobTemplateHeader getJobTemplateHeader()
    {
      return jobTemplateHeader;
    }

    /**
     * Sets the value of the jobTemplateHeader property.
     *
     * @param value
     *     allowed object is {@link JobTemplateHeader }
     */
    public void setJobTemplateHeader(JobTemplateHeader value)
    {
      this.jobTemplateHeader = value;
    }

    /**
     * Gets the value of the jobTemplate property.
     *
     * @return jobTemplate
     */
    public Template getJobTemplate()
    {
      return jobTemplate;
    }

    /**
     * Sets the value of the jobTemplate property.
     *
     * @param value
     *     allowed object is {@link Template }
     */
    public void setJobTemplate(Template value)
    {
      this.jobTemplate = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/jobTemplate",
        propOrder = { "jobTemplate" })
    public static class JobTemplateHeader
    {
      public JobTemplateHeader()
      {
      }

      // Unlike its siblings, this element is in the 2021/04 namespace rather than the 2021/03
      // management namespace. It binds to com.fujifilm.fb.JobTemplate.
      @XmlElement(name = "JobTemplate",
          namespace = "http://www.fujifilm.com/fb/2021/04/ssm/jobTemplate"
      )
      protected com.fujifilm.fb.JobTemplate jobTemplate;

      /**
       * Gets the value of the jobTemplate property.
       *
       * @return jobTemplate
       */
      public com.fujifilm.fb.JobTemplate getJobTemplate()
      {
        return this.jobTemplate;
      }

      /**
       * Sets the value of the jobTemplate property.
       *
       * @param value
       *     allowed object is {@link com.fujifilm.fb.JobTemplate }
       */
      public void setJobTemplate(com.fujifilm.fb.JobTemplate value)
      {
        this.jobTemplate = value;
      }
    }

    // Java forbids a nested class from sharing the simple name of an enclosing class, so this
    // class is called Template. The XML type name restores JobTemplate.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "JobTemplate", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/jobTemplate",
        propOrder = { "rawData" })
    public static class Template
    {
      public Template()
      {
      }

      @XmlElement(name = "RawData",
          namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/jobTemplate")
      protected RawData rawData;

      /**
       * Gets the value of the rawData property.
       *
       * @return rawData
       */
      public RawData getRawData()
      {
        return rawData;
      }

      /**
       * Sets the value of the rawData property.
       *
       * @param value
       *     allowed object is {@link RawData }
       */
      public void setRawData(RawData value)
      {
        this.rawData = value;
      }

      @XmlAccessorType(XmlAccessType.FIELD)
      @XmlType(name = "", namespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/jobTemplate",
          propOrder = { "any" })
      public static class RawData
      {
        public RawData()
        {
        }

        // With lax set, a child element whose name maps to a class known to the JAXBContext
        // becomes that object. Any other child is kept as an org.w3c.dom.Element. The field is not
        // a collection, so it holds a single child.
        @XmlAnyElement(lax = true)
        protected Object any;

        /**
         * Gets the value of the any property.
         *
         * @return possible object is
         * {@link Object }
         * {@link org.w3c.dom.Element }
         */
        public Object getAny()
        {
          return any;
        }

        /**
         * Sets the value of the any property.
         *
         * @param value
         *     allowed object is
         *     {@link Object }
         *     {@link org.w3c.dom.Element }
         */
        public void setAny(Object value)
        {
          this.any = value;
        }
      }
    }
  }
}
