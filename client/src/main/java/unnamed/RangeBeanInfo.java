/*
 * Describes NumberSpinner as a JavaBean. Its superclass's BeanInfo is added so inherited
 * properties still appear, and five properties are declared explicitly, with Layout hidden from
 * builders. Introspection failures are rethrown as an Error carrying the message.
 */
package unnamed;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class RangeBeanInfo extends SimpleBeanInfo {
    private final Class beanClass = NumberSpinner.class;

     public final BeanInfo[] getAdditionalBeanInfo() {
        try {
            BeanInfo[] bi = new BeanInfo[1];
            bi[0] = Introspector.getBeanInfo(beanClass.getSuperclass());
            return bi;
        } catch (IntrospectionException e) {
            throw new Error(e.toString());
        }
    }

     public final BeanDescriptor getBeanDescriptor() {
        return new BeanDescriptor(beanClass);
    }

     /**
      * Supplies no icon for any icon kind.
      */
     public final Image getIcon(int iconKind) {
        return null;
    }

     /**
      * Each descriptor names its getter and setter. If a name is missing on NumberSpinner, the
      * constructor throws IntrospectionException. minValue and value share getValue and setValue,
      * so a builder setting either one changes both.
      */
     public final PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor maxValue = new PropertyDescriptor
                ("maxValue", beanClass, "getMax", "setMax");
            // NumberSpinner's value is also its minimum.
            PropertyDescriptor minValue = new PropertyDescriptor
                ("minValue", beanClass, "getValue", "setValue");
            PropertyDescriptor increment = new PropertyDescriptor
                ("increment", beanClass, "getStep", "setStep");
            PropertyDescriptor value = new PropertyDescriptor
                ("value", beanClass, "getValue", "setValue");
            PropertyDescriptor layout = new PropertyDescriptor
                ("Layout", beanClass, "getLayout", "setLayout");
            layout.setHidden(true);

            PropertyDescriptor rv[] =
                {maxValue, minValue, increment, value, layout};
            return rv;
        } catch (IntrospectionException e) {
            throw new Error(e.toString());
        }
    }

}
