/* Stand-in for the Kingdee Cosmic platform: the validation results of an operation, written from the callers. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() { return validateErrors; }
}
