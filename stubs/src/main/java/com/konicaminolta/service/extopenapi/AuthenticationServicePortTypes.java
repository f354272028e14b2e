/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;

import jakarta.xml.ws.Holder;

/** Operations the printer calls on the authentication application (server side). */
public interface AuthenticationServicePortTypes {

    void devReqExtConfirmConnect(TypeHeaderDevReq requestHeader, TypeDevReqExtConfirmConnect requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtConfirmConnect> responseBody) throws Fault;

    void devReqExtAuthenticate(TypeHeaderDevReq requestHeader, TypeDevReqExtAuthenticate requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtAuthenticate> responseBody) throws Fault;

    void devReqExtGetFunctionLimitation(TypeHeaderDevReq requestHeader, TypeDevReqExtGetFunctionLimitation requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtGetFunctionLimitation> responseBody) throws Fault;

    void devReqExtNotifyCounter(TypeHeaderDevReq requestHeader, TypeDevReqExtNotifyCounter requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtNotifyCounter> responseBody) throws Fault;

    void devReqExtGetCounterTicket(TypeHeaderDevReq requestHeader, TypeDevReqExtGetCounterTicket requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtGetCounterTicket> responseBody) throws Fault;

    void devReqExtReturnCounterTicket(TypeHeaderDevReq requestHeader, TypeDevReqExtReturnCounterTicket requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtReturnCounterTicket> responseBody) throws Fault;

    void devReqExtGetControlData(TypeHeaderDevReq requestHeader, TypeDevReqExtGetControlData requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtGetControlData> responseBody) throws Fault;

    void devReqExtGetAccountMap(TypeHeaderDevReq requestHeader, TypeDevReqExtGetAccountMap requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtGetAccountMap> responseBody) throws Fault;

    void devReqExtGetUserConfiguration(TypeHeaderDevReq requestHeader, TypeDevReqExtGetUserConfiguration requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtGetUserConfiguration> responseBody) throws Fault;

    void devReqExtNotifyLogout(TypeHeaderDevReq requestHeader, TypeDevReqExtNotifyLogout requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtNotifyLogout> responseBody) throws Fault;

    void devReqExtSetDefaultApplication(TypeHeaderDevReq requestHeader, TypeDevReqExtSetDefaultApplication requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtSetDefaultApplication> responseBody) throws Fault;

    void devReqExtSetMyPanelInfo(TypeHeaderDevReq requestHeader, TypeDevReqExtSetMyPanelInfo requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtSetMyPanelInfo> responseBody) throws Fault;

    void devReqExtNotifyCustomData(TypeHeaderDevReq requestHeader, TypeDevReqExtNotifyCustomData requestBody, Holder<TypeHeaderDevRes> responseHeader, Holder<TypeDevResExtNotifyCustomData> responseBody) throws Fault;
}
