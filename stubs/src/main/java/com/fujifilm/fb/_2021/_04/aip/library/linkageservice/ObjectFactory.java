// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._04.aip.library.linkageservice;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
  public LinkSwA createLinkSwA() { return new LinkSwA(); }
  public LinkageParameter createLinkageParameter() { return new LinkageParameter(); }
}
