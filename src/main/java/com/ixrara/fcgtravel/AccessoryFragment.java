/*
 * Fragment with no members of its own; every behavior comes from BaseFragment.
 */
package com.ixrara.fcgtravel;

public class AccessoryFragment extends BaseFragment{

}
