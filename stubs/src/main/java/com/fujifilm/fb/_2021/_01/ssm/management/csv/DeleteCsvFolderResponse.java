// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._01.ssm.management.csv;

import jakarta.xml.bind.annotation.*;

@XmlRootElement(name = "DeleteCsvFolderResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class DeleteCsvFolderResponse {
}
