/*
 * Concrete response adding nothing, since TimaResponse itself is abstract.
 */
package com.quarero.dr.library.framework.response;

public class TimaGeneralResponse extends TimaResponse{

    public TimaGeneralResponse() {

    }
}
