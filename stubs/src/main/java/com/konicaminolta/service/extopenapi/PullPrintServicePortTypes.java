/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;

import jakarta.xml.ws.Holder;

/** Operations the printer calls on the pull-print, screen and scan applications (server side). */
public interface PullPrintServicePortTypes {

    void devReqExtConnect(TypeHeaderDevReq requestHeader, TypeDevReqExtConnect requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtConnect> responseBody) throws Fault;

    void devReqExtGetApplicationConfiguration(TypeHeaderDevReq requestHeader, TypeDevReqExtGetApplicationConfiguration requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtGetApplicationConfiguration> responseBody) throws Fault;

    void devReqExtSetPrintLimitation(TypeHeaderDevReq requestHeader, TypeDevReqExtSetPrintLimitation requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtSetPrintLimitation> responseBody) throws Fault;

    void devReqExtGetScreen(TypeHeaderDevReq requestHeader, TypeDevReqExtGetScreen requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtGetScreen> responseBody) throws Fault;

    void devReqExtGetData(TypeHeaderDevReq requestHeader, TypeDevReqExtGetData requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtGetData> responseBody) throws Fault;

    void devReqExtStartJob(TypeHeaderDevReq requestHeader, TypeDevReqExtStartJob requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtStartJob> responseBody) throws Fault;

    void devReqExtDeleteObject(TypeHeaderDevReq requestHeader, TypeDevReqExtDeleteObject requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtDeleteObject> responseBody) throws Fault;

    void devReqExtCloseScreen(TypeHeaderDevReq requestHeader, TypeDevReqExtCloseScreen requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtCloseScreen> responseBody) throws Fault;

    void devRptExtNotifyCloseScreen(TypeHeaderDevReq requestHeader, TypeDevRptExtNotifyCloseScreen requestBody);

    void devRptExtDisconnect(TypeHeaderDevReq requestHeader, TypeDevRptExtDisconnect requestBody);

    void devRptExtJobStatus(TypeHeaderDevReq requestHeader, TypeDevRptExtJobStatus requestBody);

    void devReqExtConfirmStartJob(TypeHeaderDevReq requestHeader, TypeDevReqExtConfirmStartJob requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtConfirmStartJob> responseBody) throws Fault;
}
