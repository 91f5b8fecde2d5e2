/* Stand-in for the Kingdee Cosmic platform: unit conversion by the material's conversion rates in the store (bd_multimeasureunit), written from the callers. */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UnitConvertHelper {
    /** The quantity in unitId expressed in baseUnitId: qty * rate(unit) / rate(base unit), rate = numerator / denominator. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long baseUnitId, Long unitId, Long materialId, Integer precision) {
        if (qty == null || baseUnitId == null || unitId == null || baseUnitId.equals(unitId)) {
            return qty;
        }
        BigDecimal result = qty.multiply(rate(materialId, unitId)).divide(rate(materialId, baseUnitId), 10, RoundingMode.HALF_UP);
        return precision == null ? result : result.setScale(precision, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Long materialId, Long unitId) {
        QFilter filter = new QFilter("material", "=", materialId).and("measureunit", "=", unitId);
        DynamicObject row = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator", filter.toArray());
        if (row == null || row.getBigDecimal("denominator").signum() == 0) {
            return BigDecimal.ONE;
        }
        return row.getBigDecimal("numerator").divide(row.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
