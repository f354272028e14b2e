/*
 * Stands in for the printer maker's OpenAPI SDK (Konica Minolta ExtOpenAPI): only the members the
 * back end calls, written from its callers.
 */
package com.konicaminolta.service.extopenapi;

import com.konicaminolta.header.extopenapi.TypeHeaderReq;
import com.konicaminolta.header.extopenapi.TypeHeaderRes;

import jakarta.xml.ws.Holder;

/** Operations an application calls on the printer (client side). */
public interface ClientServicePortTypes {

    void appReqExtChangeAuthenticationSetting(TypeHeaderReq requestHeader, TypeAppReqExtChangeAuthenticationSetting requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtChangeAuthenticationSetting> responseBody) throws Fault;

    void appReqExtChangeScreen(TypeHeaderReq requestHeader, TypeAppReqExtChangeScreen requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtChangeScreen> responseBody) throws Fault;

    void appReqExtClearUserProperties(TypeHeaderReq requestHeader, TypeAppReqExtClearUserProperties requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtClearUserProperties> responseBody) throws Fault;

    void appReqExtCloseApplication(TypeHeaderReq requestHeader, TypeAppReqExtCloseApplication requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtCloseApplication> responseBody) throws Fault;

    void appReqExtConfirm(TypeHeaderReq requestHeader, TypeAppReqExtConfirm requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtConfirm> responseBody) throws Fault;

    void appReqExtDeleteApplication(TypeHeaderReq requestHeader, TypeAppReqExtDeleteApplication requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtDeleteApplication> responseBody) throws Fault;

    void appReqExtDeleteBrowserCertificate(TypeHeaderReq requestHeader, TypeAppReqExtDeleteBrowserCertificate requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtDeleteBrowserCertificate> responseBody) throws Fault;

    void appReqExtGetApplicationDetails(TypeHeaderReq requestHeader, TypeAppReqExtGetApplicationDetails requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtGetApplicationDetails> responseBody) throws Fault;

    void appReqExtGetApplicationList(TypeHeaderReq requestHeader, TypeAppReqExtGetApplicationList requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtGetApplicationList> responseBody) throws Fault;

    void appReqExtGetDeviceInfo(TypeHeaderReq requestHeader, TypeAppReqExtGetDeviceInfo requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtGetDeviceInfo> responseBody) throws Fault;

    void appReqExtGetDeviceSetting(TypeHeaderReq requestHeader, TypeAppReqExtGetDeviceSetting requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtGetDeviceSetting> responseBody) throws Fault;

    void appReqExtLogin(TypeHeaderReq requestHeader, TypeAppReqExtLogin requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtLogin> responseBody) throws Fault;

    void appReqExtLogout(TypeHeaderReq requestHeader, TypeAppReqExtLogout requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtLogout> responseBody) throws Fault;

    void appReqExtNotifyAuthenticate(TypeHeaderReq requestHeader, TypeAppReqExtNotifyAuthenticate requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtNotifyAuthenticate> responseBody) throws Fault;

    void appReqExtSetAccountMapConfiguration(TypeHeaderReq requestHeader, TypeAppReqExtSetAccountMapConfiguration requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtSetAccountMapConfiguration> responseBody) throws Fault;

    void appReqExtSetApplication(TypeHeaderReq requestHeader, TypeAppReqExtSetApplication requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtSetApplication> responseBody) throws Fault;

    void appReqExtSetApplicationDetails(TypeHeaderReq requestHeader, TypeAppReqExtSetApplicationDetails requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtSetApplicationDetails> responseBody) throws Fault;

    void appReqExtSetBrowserCertificate(TypeHeaderReq requestHeader, TypeAppReqExtSetBrowserCertificate requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtSetBrowserCertificate> responseBody) throws Fault;

    void appReqExtSetCustomApplicationSetting(TypeHeaderReq requestHeader, TypeAppReqExtSetCustomApplicationSetting requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtSetCustomApplicationSetting> responseBody) throws Fault;

    void appReqExtSetDeviceSetting(TypeHeaderReq requestHeader, TypeAppReqExtSetDeviceSetting requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtSetDeviceSetting> responseBody) throws Fault;

    void appReqExtSetIcon(TypeHeaderReq requestHeader, TypeAppReqExtSetIcon requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtSetIcon> responseBody) throws Fault;

    void appReqExtSetJobReceiptState(TypeHeaderReq requestHeader, TypeAppReqExtSetJobReceiptState requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtSetJobReceiptState> responseBody) throws Fault;

    void appReqExtStartJob(TypeHeaderReq requestHeader, TypeAppReqExtStartJob requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtStartJob> responseBody) throws Fault;

    void appReqExtUserLogout(TypeHeaderReq requestHeader, TypeAppReqExtUserLogout requestBody,
            Holder<TypeHeaderRes> responseHeader, Holder<TypeAppResExtUserLogout> responseBody) throws Fault;
}
