// Stands in for the printer maker's SDK (Fujifilm device web services); written from the calls the
// fujifilm module and its stand-in printer make.
package com.fujifilm.fb._2021._01.ssm.management.csv.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import java.util.List;
import com.fujifilm.fb._2021._01.ssm.management.csv.*;
import com.fujifilm.fb._2021._02.ssm.management.csv.DisplayMode;
import com.fujifilm.fb._2021._02.ssm.management.csv.StartTiming;
import com.fujifilm.fb._2021._03.ssm.management.csv.AuthInformation;
import com.fujifilm.fb._2021._03.ssm.management.csv.SendInformation;
import com.fujifilm.fb._2021._03.ssm.management.csv.ServiceAccessRule;
import com.fujifilm.fb._2021._04.ssm.management.common.Responds;

@WebService(name = "CsvPortType", targetNamespace = "http://www.fujifilm.com/fb/2021/01/ssm/management/csv/wsdl")
public interface CsvPortType {
  String D = "http://www.fujifilm.com/fb/2021/01/ssm/management/csv";
  @WebMethod(operationName = "ListCsvFolder", action = D + "#ListCsvFolder")
  @RequestWrapper(localName = "ListCsvFolder", targetNamespace = D)
  @ResponseWrapper(localName = "ListCsvFolderResponse", targetNamespace = D, className = "com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvFolderResponse")
  void listCsvFolder(@WebParam(name = "Filter", targetNamespace = D) String filter,
      @WebParam(name = "FolderName", targetNamespace = D) String folderName,
      @WebParam(name = "Context", targetNamespace = D, mode = WebParam.Mode.INOUT) Holder<String> context,
      @WebParam(name = "Fault", targetNamespace = D, mode = WebParam.Mode.OUT) Holder<com.fujifilm.fb._2020._12.ssm.management.Fault> fault,
      @WebParam(name = "Folder", targetNamespace = D, mode = WebParam.Mode.OUT) Holder<List<ListCsvFolderResponse.Folder>> folder) throws Fault;

  @WebMethod(operationName = "ListCsv", action = D + "#ListCsv")
  @RequestWrapper(localName = "ListCsv", targetNamespace = D)
  @ResponseWrapper(localName = "ListCsvResponse", targetNamespace = D, className = "com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvResponse")
  void listCsv(@WebParam(name = "Filter", targetNamespace = D) String filter,
      @WebParam(name = "Name", targetNamespace = D) String name,
      @WebParam(name = "Context", targetNamespace = D, mode = WebParam.Mode.INOUT) Holder<String> context,
      @WebParam(name = "Responds", targetNamespace = "http://www.fujifilm.com/fb/2021/04/ssm/management/common") Responds responds,
      @WebParam(name = "Fault", targetNamespace = D, mode = WebParam.Mode.OUT) Holder<com.fujifilm.fb._2020._12.ssm.management.Fault> fault,
      @WebParam(name = "Service", targetNamespace = D, mode = WebParam.Mode.OUT) Holder<List<ListCsvResponse.Service>> service) throws Fault;

  @WebMethod(operationName = "StoreCsvFiles", action = D + "#StoreCsvFiles")
  @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
  @WebResult(name = "StoreCsvFilesResponse", targetNamespace = D, partName = "parameters")
  StoreCsvFilesResponse storeCsvFiles(@WebParam(name = "StoreCsvFiles", targetNamespace = D, partName = "parameters") StoreCsvFiles parameters,
      @WebParam(name = "CsvFiles", targetNamespace = "", partName = "CsvFiles") byte[] csvFiles) throws Fault;

  @WebMethod(operationName = "AddCsv", action = D + "#AddCsv")
  @RequestWrapper(localName = "AddCsv", targetNamespace = D)
  @ResponseWrapper(localName = "AddCsvResponse", targetNamespace = D, className = "com.fujifilm.fb._2021._01.ssm.management.csv.AddCsvResponse")
  void addCsv(@WebParam(name = "Name", targetNamespace = D) String name,
      @WebParam(name = "Description", targetNamespace = D) String description,
      @WebParam(name = "VendorName", targetNamespace = D) String vendorName,
      @WebParam(name = "Reserved1", targetNamespace = D) String reserved1,
      @WebParam(name = "SmallIconUrl", targetNamespace = D) List<SmallIconUrl> smallIconUrl,
      @WebParam(name = "LargeIconUrl", targetNamespace = D) String largeIconUrl,
      @WebParam(name = "URL", targetNamespace = D) String uRL,
      @WebParam(name = "DescriptionUrl", targetNamespace = D) String descriptionUrl,
      @WebParam(name = "Reserved2", targetNamespace = D) String reserved2,
      @WebParam(name = "Reserved3", targetNamespace = D) String reserved3,
      @WebParam(name = "Index", targetNamespace = D) String index,
      @WebParam(name = "StartTiming", targetNamespace = "http://www.fujifilm.com/fb/2021/02/ssm/management/csv") StartTiming startTiming,
      @WebParam(name = "DisplayMode", targetNamespace = "http://www.fujifilm.com/fb/2021/02/ssm/management/csv") DisplayMode displayMode,
      @WebParam(name = "AuthInformation", targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/csv") AuthInformation authInformation,
      @WebParam(name = "SendInformation", targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/csv") SendInformation sendInformation,
      @WebParam(name = "SendAuthorizedRight", targetNamespace = D) Boolean sendAuthorizedRight,
      @WebParam(name = "ServiceAccessRule", targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/csv") ServiceAccessRule serviceAccessRule,
      @WebParam(name = "FunctionCode", targetNamespace = D) Integer functionCode) throws Fault;

  @WebMethod(operationName = "SetCsv", action = D + "#SetCsv")
  @RequestWrapper(localName = "SetCsv", targetNamespace = D)
  @ResponseWrapper(localName = "SetCsvResponse", targetNamespace = D, className = "com.fujifilm.fb._2021._01.ssm.management.csv.SetCsvResponse")
  void setCsv(@WebParam(name = "Name", targetNamespace = D) String name,
      @WebParam(name = "Description", targetNamespace = D) String description,
      @WebParam(name = "VendorName", targetNamespace = D) String vendorName,
      @WebParam(name = "Reserved1", targetNamespace = D) String reserved1,
      @WebParam(name = "SmallIconUrl", targetNamespace = D) List<SmallIconUrl> smallIconUrl,
      @WebParam(name = "LargeIconUrl", targetNamespace = D) String largeIconUrl,
      @WebParam(name = "URL", targetNamespace = D) String uRL,
      @WebParam(name = "DescriptionUrl", targetNamespace = D) String descriptionUrl,
      @WebParam(name = "Reserved2", targetNamespace = D) String reserved2,
      @WebParam(name = "Reserved3", targetNamespace = D) String reserved3,
      @WebParam(name = "StartTiming", targetNamespace = "http://www.fujifilm.com/fb/2021/02/ssm/management/csv") StartTiming startTiming,
      @WebParam(name = "DisplayMode", targetNamespace = "http://www.fujifilm.com/fb/2021/02/ssm/management/csv") DisplayMode displayMode,
      @WebParam(name = "AuthInformation", targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/csv") AuthInformation authInformation,
      @WebParam(name = "SendInformation", targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/csv") SendInformation sendInformation,
      @WebParam(name = "SendAuthorizedRight", targetNamespace = D) Boolean sendAuthorizedRight,
      @WebParam(name = "ServiceAccessRule", targetNamespace = "http://www.fujifilm.com/fb/2021/03/ssm/management/csv") ServiceAccessRule serviceAccessRule,
      @WebParam(name = "FunctionCode", targetNamespace = D) Integer functionCode) throws Fault;

  @WebMethod(operationName = "DeleteCsv", action = D + "#DeleteCsv")
  @RequestWrapper(localName = "DeleteCsv", targetNamespace = D)
  @ResponseWrapper(localName = "DeleteCsvResponse", targetNamespace = D, className = "com.fujifilm.fb._2021._01.ssm.management.csv.DeleteCsvResponse")
  void deleteCsv(@WebParam(name = "Name", targetNamespace = D) String name) throws Fault;

  @WebMethod(operationName = "DeleteCsvFiles", action = D + "#DeleteCsvFiles")
  @RequestWrapper(localName = "DeleteCsvFiles", targetNamespace = D)
  @ResponseWrapper(localName = "DeleteCsvFilesResponse", targetNamespace = D, className = "com.fujifilm.fb._2021._01.ssm.management.csv.DeleteCsvFilesResponse")
  void deleteCsvFiles(@WebParam(name = "FolderName", targetNamespace = D) String folderName) throws Fault;

  @WebMethod(operationName = "CreateCsvFolder", action = D + "#CreateCsvFolder")
  @RequestWrapper(localName = "CreateCsvFolder", targetNamespace = D)
  @ResponseWrapper(localName = "CreateCsvFolderResponse", targetNamespace = D, className = "com.fujifilm.fb._2021._01.ssm.management.csv.CreateCsvFolderResponse")
  void createCsvFolder(@WebParam(name = "FolderName", targetNamespace = D) String folderName) throws Fault;

  @WebMethod(operationName = "DeleteCsvFolder", action = D + "#DeleteCsvFolder")
  @RequestWrapper(localName = "DeleteCsvFolder", targetNamespace = D)
  @ResponseWrapper(localName = "DeleteCsvFolderResponse", targetNamespace = D, className = "com.fujifilm.fb._2021._01.ssm.management.csv.DeleteCsvFolderResponse")
  void deleteCsvFolder(@WebParam(name = "FolderName", targetNamespace = D) String folderName,
      @WebParam(name = "Force", targetNamespace = D) boolean force) throws Fault;
}
