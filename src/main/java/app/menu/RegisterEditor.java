/*
 * Edits the expression statement of the register at one table row. loadRegister fetches the
 * register and shows its stored statement text. OK compares the trimmed text with that statement,
 * compiles changed text with ExpressionCompiler, and stores the compiled expression and its source
 * on the register. It then marks Data modified and passes the has-expression flag to the shared
 * button cell editor. Compiler warnings let the user store anyway, while errors are reported and
 * keep the dialog open. selectedRegister is separate and records which register other dialogs
 * should treat as shown here.
 */
package app.menu;

import data.Data;
import data.Expression;
import data.Register;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import model.ExpressionCompiler;
import app.ui.InputException;
import app.ui.MessageDialogs;

/**
 * Modal-less editor for the expression statement of one register. loadRegister must run before OK
 * is pressed, since the OK handler reads register and row set there.
 */
public class RegisterEditor extends JDialog
{
    /**
     * Register loaded by loadRegister and written by the OK handler; unrelated to
     * selectedRegister.
     */
    Register register;
    String statement = "";
    /**
     * Row given to loadRegister, used again to name the register in compile error messages.
     */
    int row;
    int column;
    RegisterEditor dialog;

    JTextArea statementArea;
    
    /**
     * Shared with the register table; storeResult sets its value so getCellEditorValue reports the
     * new has-expression flag when editing stops.
     */
    ButtonCellEditor cellEditor;
    JButton okButton;
    
    /**
     * Set through showRegister or setSelectedRegister; the delete dialog compares its address with
     * a removed register and clears it.
     */
    Register selectedRegister;
    JLabel statusLabel;


    RegisterEditor(JFrame parent, ButtonCellEditor cellEditor)
    {
        super(parent);

        this.cellEditor = cellEditor;

        dialog = this;

        // Statusbar
        statusLabel = new JLabel("                        ");
        
        // Currently selected register
        selectedRegister = null;

        setTitle (MainFrame.getAppName() + ": " + "Add/Change Statement");

        // Edit area
        Container content = getContentPane();
        content.setLayout (new BoxLayout (content, BoxLayout.Y_AXIS));
        JPanel infoPanel = new JPanel();
        JPanel controlPanel = new JPanel();
        JPanel statusPanel = new JPanel();

        statementArea = new JTextArea (10,30);

        // Long statements wrap at word boundaries instead of scrolling sideways.
        statementArea.setLineWrap(true);
        statementArea.setWrapStyleWord(true);

        Border compoundBorder;
        Border lineBorder = BorderFactory.createLineBorder (parent.getBackground());

        JScrollPane scroller = new JScrollPane (statementArea);
        compoundBorder = new CompoundBorder(lineBorder, scroller.getBorder()); 

        scroller.setBorder (compoundBorder);
        // The vertical scroll bar is always shown, so the layout does not shift when text grows
        // past 10 rows.
        scroller.setVerticalScrollBarPolicy
            (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        infoPanel.add (scroller);

        // Add Buttons
        okButton = new JButton ("OK");
        JButton cancelButton = new JButton ("Cancel");
        JButton helpButton = new JButton ("Help");
        
        // Event listeners
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String changedStatement;
 
                // After trimming, whitespace-only text counts as empty.
                changedStatement = statementArea.getText().trim();
                
                if (changedStatement == null || changedStatement.equals(""))
                {
                    // Empty text clears the expression only if the register had one. With no
                    // expression and empty text, nothing is stored and the dialog just closes.
                    if (register.hasExpression())
                        // The statement is no longer there
                        storeResult
                          (
                            new Boolean (false),
                            null,
                            null
                          );
                }
                else // Statement is present
                {
                    try
                    {
                        // Unchanged text skips compiling and storing. For example, a stored "a+1"
                        // and typed " a+1 " trim to equal strings, so OK only closes the dialog.
                        if
                        (
                            ! register.hasExpression()
                            ||
                            ! register.getDefaultExpression().equals(changedStatement)
                        )
                        {
                            // The statement has changed, so compile 
                            // and validate it
                            ExpressionCompiler.compile(changedStatement);
    
                            // compile reports errors and warnings by throwing InputException;
                            // getCompiled afterwards fetches the result of that same compile.
                            storeResult
                              (
                                new Boolean (true),
                                ExpressionCompiler.getCompiled(),
                                changedStatement
                              );
                        }
                    }
                    catch (InputException ie)
                    {
                        // Either the statement is in error,
                        // or it is that there is a warning
                        
                        String text = 
                               MainFrame.getAppName()
                             + ": Statement Compilation Error";
                        String question =
                               ie.getMessage()
                             + "\nDo you still want to store the register?";
                        
                        // 0 is the OK choice
                        int option = JOptionPane.YES_OPTION;                   
					// Messages beginning "Warning" are treated as warnings. substring(8) cuts the
					// first eight characters, so "Warning: x\nDo you..." is shown as " x\nDo
					// you...".
					if (ie.getMessage().startsWith ("Warning"))
                        {
    						option =
                              MessageDialogs.showWarningConfirm
                              (
                                dialog,
                                question.substring(8),
                                text
                              );
					}
					else
					{
						// The error message names the register by the row given to
						// loadRegister.
						Register reg =
                              Data.getRegisterAt(row);
    					
                        // The message names the register by its address, looked up from the row
                        // given to loadRegister.
                        String message =
                               "Register ["
    						 + reg.getAddress()
    						 + "]"
                             + "                                           \n"
    						 + ie.getMessage();
    
                        MessageDialogs.showMessage
                        (
                          dialog,
    						message,
                          text
                        );
                        // After an error nothing is stored and the dialog stays open so the
                        // statement can be corrected.
                        return;
					}
                    
                    // On a warning, declining returns with nothing stored and the dialog still
                    // open. Accepting stores the compiled result just as a clean compile would.
                    if (option != JOptionPane.YES_OPTION)
                        return;
                    else
                        storeResult
                            (
                                new Boolean (true),
                                ExpressionCompiler.getCompiled(),
                                changedStatement
                            );
                    }
                }
                
                // Reached only when the statement was stored, cleared, or unchanged.
                dialog.setVisible (false);
            }
            
            private void storeResult 
                (
                    Boolean hasExpr,
                    Expression t,
                    String statement
                )
            {
                // Passing false, null and null clears both the compiled expression and its source
                // text, while the cell editor reports false.
                cellEditor.setValue (hasExpr);
                register.setExpression(t);
                register.setDefaultExpression(statement);
                // Any stored change marks the shared data modified.
                Data.setModified (true);
            }
        });
        
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Close window
                dialog.setVisible (false);
            }
        });
        
        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                MainFrame.getHelpDialog().showPage("modslavesim_language.html");
            }
        });

        // Add controls to window
        statusPanel.add (statusLabel);
        controlPanel.add (okButton);
        controlPanel.add (cancelButton);
        controlPanel.add (helpButton);

        content.add (infoPanel);
        content.add (statusPanel);
        
        content.add (controlPanel);

        pack();
    }

    public void showRegister (Register reg, String comment)
    {
        selectedRegister = reg;
        statusLabel.setText (comment);
    }
    
    public Register getSelectedRegister()
    {
        return selectedRegister;
    }
    
    public void setSelectedRegister (Register register)
    {
        selectedRegister = register;
    }

    public void loadRegister (int row, int column)
    {
        this.row = row;
        this.column = column;
        // Reset first so a register without an expression shows empty text, not the previous
        // register's statement.
        statement = "";
        // The register is found by table row here, while error messages look it up again with
        // getRegisterAt(row).
        register = Data.getRegister (row);

        if (register.hasExpression())
        {
            statement = register.getDefaultExpression();
        }

        statementArea.setText (statement);
    }

    public void updateEnabled()
    {
        boolean enabled = true;
        // Only the text area and OK are disabled while the main frame is updating or cycling;
        // Cancel and Help stay active.
        if
        (
            MainFrame.isUpdating()
            || MainFrame.isCycling()
        )
            enabled = false;
        
        statementArea.setEnabled (enabled);
        okButton.setEnabled (enabled);
    }
    
    public void close()
    {
        // Hides without touching register or text; the next loadRegister refreshes both.
        setVisible (false);
    }
}
