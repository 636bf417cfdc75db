// Stand-in for the platform's AbstractBasePlugIn: the form plug-in of a base data (bill-like) form.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
