/*
 * Converts a local prompt choice into HP's PostPromptAction and PrePromptAction types; only the
 * pre-prompt form accepts PROMPT.
 */
package com.brarorex.device.web.hp.jobs;

import com.hp.www.schemas.imaging.OXPd.service.quotaagent.PostPromptAction;
import com.hp.www.schemas.imaging.OXPd.service.quotaagent.PrePromptAction;

public enum HpPromptAction {

  STOP, CONTINUE, PROMPT;

  /**
   * PROMPT has no post-prompt counterpart here, so it reaches the default branch and throws
   * IllegalArgumentException.
   */
  public PostPromptAction getPostPromptAction() {
    return switch (this) {
      case STOP -> PostPromptAction.STOP;
      case CONTINUE -> PostPromptAction.CONTINUE;
      default -> throw new IllegalArgumentException(
          "Unrecognised PostPromptAction {}" + this.name());
    };
  }

  /**
   * The switch lists every constant without a default, so adding a constant to this enum fails
   * compilation until it is handled here.
   */
  public PrePromptAction getPrePromptAction() {
    return switch (this) {
      case STOP -> PrePromptAction.STOP;
      case CONTINUE -> PrePromptAction.CONTINUE;
      case PROMPT -> PrePromptAction.PROMPT;
    };
  }

}
