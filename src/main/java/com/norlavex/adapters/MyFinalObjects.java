/*
 * Empty interface that declares no methods or constants.
 */
package com.norlavex.adapters;

public interface MyFinalObjects {

}
