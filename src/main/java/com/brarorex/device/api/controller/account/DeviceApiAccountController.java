/*
 * Answers two read-only requests about a user's accounts on a device: the balance and available
 * credit, and a page of shared accounts. Each handler makes one ExtDeviceAPI call and copies the
 * result into a HashMap, which Spring serializes as the JSON body with status 200.
 */
package com.brarorex.device.api.controller.account;

import com.brarorex.device.api.controller.DeviceApiVersionOneOnlyRestController;
import com.brarorex.device.api.dto.account.SharedAccountDto;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@DeviceApiVersionOneOnlyRestController
public class DeviceApiAccountController {

    private final ExtDeviceAPI extDeviceApi;

    @Autowired
    public DeviceApiAccountController(ExtDeviceAPI extDeviceApi) {
        this.extDeviceApi = extDeviceApi;
    }

    @GetMapping(value = "/{username}/account/balance")
    public ResponseEntity<Object> getBalance(@PathVariable long deviceId,
                                             @PathVariable String username,
                                             @RequestParam(required = false) @Nullable Long accountId,
                                             @RequestParam(defaultValue = "false") boolean deviceFunctions) {
        AvailableCreditAndBalance availableCreditAndBalance;
        // deviceFunctions picks the overload. When it is true, deviceId is passed along; when it
        // is false, the call takes no device id, so deviceId has no effect. accountId is null when
        // the parameter is omitted and is passed through unchanged.
        availableCreditAndBalance = deviceFunctions ? extDeviceApi.getAvailableCreditAndBalance(deviceId, username, accountId) :
                                                      extDeviceApi.getAvailableCreditAndBalance(username, accountId);
        // The keys balance, credit and isRestricted are what clients read, so renaming one changes
        // the response contract.
        Map<String, Object> responseBody = new HashMap<>();
        responseBody.put("balance", availableCreditAndBalance.getBalance());
        responseBody.put("credit", availableCreditAndBalance.getAvailableCredit());
        responseBody.put("isRestricted", availableCreditAndBalance.isRestricted());
        return new ResponseEntity(responseBody, HttpStatus.OK);
    }

    @GetMapping(value = "/{username}/account/list")
    public ResponseEntity<Object> getAccountList(@PathVariable long deviceId,
                                                 @PathVariable String username,
                                                 @RequestParam(defaultValue = "0") int offset,
                                                 @RequestParam int limit,
                                                 @RequestParam(defaultValue = "false") boolean parentsOnly,
                                                 @RequestParam(defaultValue = "false") boolean defaultAccount) {

        // offset defaults to 0, but limit has no default and is required, so Spring rejects a
        // request that lacks it before this method runs. parentsOnly and defaultAccount default to
        // false and are passed straight through.
        List<SharedAccount> accountList = extDeviceApi.getUserSharedAccounts(deviceId, username, parentsOnly, offset, limit, defaultAccount);
        // Each SharedAccount is wrapped in a SharedAccountDto in the order returned, and the list
        // is put under the single key accounts.
        List<SharedAccountDto> response = accountList.stream().map(account -> new SharedAccountDto(account)).collect(Collectors.toList());
        Map<String, Object> responseBody = new HashMap<>();
        responseBody.put("accounts", response);
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }
}
