package unnamed;

import java.awt.FlowLayout;

import javax.swing.JFrame;

/**
 * Window for trying out a NumberSpinner from 0 to 100 in steps of 5.
 */
class SpinnerTestFrame extends JFrame
{
    SpinnerTestFrame()
    {
        super("NumberSpinner");
        NumberSpinner spinner = new NumberSpinner();
        spinner.setMax(100);
        spinner.setStep(5);
        spinner.setTextValue(0);
        getContentPane().setLayout(new FlowLayout());
        getContentPane().add(spinner);
        // Closing this window exits the whole JVM, so it suits only a standalone test.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
    }
}
