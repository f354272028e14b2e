/*
 * Serves version-two account queries for a user at a device: a credit-and-balance lookup and a
 * paged list of shared accounts. Both methods delegate to ExtDeviceAPI and copy the results into
 * response DTOs. deviceId is not part of either method path, so it has to be bound from the path
 * defined at class level.
 */
package com.brarorex.device.api.controller.v2.account;

import com.brarorex.device.api.controller.DeviceApiVersionTwoOnlyRestController;
import com.brarorex.device.api.dto.account.SharedAccountDto;
import com.brarorex.device.api.dto.print.CreditAndBalanceDto;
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

@DeviceApiVersionTwoOnlyRestController
public class DeviceApiV2AccountController {

  private final ExtDeviceAPI extDeviceApi;

  @Autowired
  public DeviceApiV2AccountController(final ExtDeviceAPI extDeviceApi) {
    this.extDeviceApi = extDeviceApi;
  }

  /**
   * accountId is optional and is passed through as null when absent. deviceFunctions picks the
   * lookup overload: true uses the device-aware lookup with deviceId, and false (the default) uses
   * the one without it, so deviceId then plays no part.
   */
  @GetMapping("/{username}/account/balance")
  public ResponseEntity<Object> getBalance(
      @PathVariable long deviceId,
      @PathVariable String username,
      @RequestParam(required = false) @Nullable Long accountId,
      @RequestParam(defaultValue = "false") boolean deviceFunctions) {

    AvailableCreditAndBalance availableCreditAndBalance = deviceFunctions
        ? extDeviceApi.getAvailableCreditAndBalance(deviceId, username, accountId)
        : extDeviceApi.getAvailableCreditAndBalance(username, accountId);

    // Available credit, balance and the restricted flag are copied one-to-one from the lookup
    // result.
    CreditAndBalanceDto creditAndBalanceDto = new CreditAndBalanceDto();
    creditAndBalanceDto.setCredit(availableCreditAndBalance.getAvailableCredit());
    creditAndBalanceDto.setBalance(availableCreditAndBalance.getBalance());
    creditAndBalanceDto.setIsRestricted(availableCreditAndBalance.isRestricted());

    return new ResponseEntity<>(creditAndBalanceDto, HttpStatus.OK);
  }

  /**
   * offset defaults to 0, but limit has no default, so Spring rejects a request that omits it
   * before this method runs. parentsOnly and defaultAccount default to false, and all paging and
   * filtering is left to getUserSharedAccounts.
   */
  @GetMapping("/{username}/account/list")
  public ResponseEntity<Object> getAccountList(
          @PathVariable long deviceId,
          @PathVariable String username,
          @RequestParam(defaultValue = "0") int offset,
          @RequestParam int limit,
          @RequestParam(defaultValue = "false") boolean parentsOnly,
          @RequestParam(defaultValue = "false") boolean defaultAccount) {

    List<SharedAccount> accountList = extDeviceApi.getUserSharedAccounts(deviceId, username, parentsOnly, offset, limit, defaultAccount);

    // Each SharedAccount is wrapped by the SharedAccountDto constructor, keeping the order the
    // service returned.
    List<SharedAccountDto> response = accountList.stream().map(SharedAccountDto::new).collect(Collectors.toList());

    // The list sits under an "accounts" key, so the body is a JSON object rather than a bare
    // array; an empty result gives {"accounts": []}.
    Map<String, Object> responseBody = new HashMap<>();
    responseBody.put("accounts", response);

    return new ResponseEntity<>(responseBody, HttpStatus.OK);
  }
}
