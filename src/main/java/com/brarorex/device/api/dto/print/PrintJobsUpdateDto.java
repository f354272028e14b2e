/*
 * The constraints apply only when the receiving parameter is validated. Then a null or empty
 * jobIds list fails, while a list holding empty strings still passes, since its elements carry no
 * constraint.
 */
package com.brarorex.device.api.dto.print;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The jobs a cost, update or release request applies to, and the settings to apply. Validation
 * rejects a missing or empty list of job ids; settings may be left out.
 */
public class PrintJobsUpdateDto {

  @NotNull
  @Size(min = 1)
  private List<String> jobIds;

  @Nullable
  private SettingsUpdateDto settings;

  public List<String> getJobIds() {
    return jobIds;
  }

  public void setJobIds(List<String> jobIds) {
    this.jobIds = jobIds;
  }

  @Nullable
  public SettingsUpdateDto getSettings() {
    return settings;
  }

  public void setSettings(@Nullable SettingsUpdateDto settings) {
    this.settings = settings;
  }
}
