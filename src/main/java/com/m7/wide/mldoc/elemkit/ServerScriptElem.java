/*
 * Extracts the variables declared in a server scriptlet so the element can expose them through
 * VarDeclarationElem. The list is built once, on the first getCountVariables or getVariable call.
 * The scriptlet delimiters are stripped and the body is handed to the web app's CodeVarAnalyzer.
 * Each definition becomes a ScriptingVariable whose type is resolved against the document's
 * imported type names.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.DefaultElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.CodeVarAnalyzer;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.Variable;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses a server scriptlet to extract its variable definitions and exposes these vars as
 * scripting variables.
 */
public class ServerScriptElem extends DefaultElem implements VarDeclarationElem
{
    private boolean mComputeVar;
    private List mVars;

    public ServerScriptElem(Document doc)
    {
        // 9 is the server script element type
        super(9, doc);
        // Analysis is wanted only in editing mode or when unresolved-variable validation is on;
        // otherwise getVars always returns an empty list.
        mComputeVar = getDocument().isEditingMode() ||
        doc.getContentProperties().getBooleanProperty("validation.unresolvedVar");
    }

    // lazily compute the vars on first request
    private List getVars()
    {
        if (!mComputeVar) return Collections.EMPTY_LIST;
        if (mVars != null) return mVars;
        // Caching the empty list first means that a missing analyzer, or a text without
        // delimiters, is not analyzed again on later calls.
        mVars = Collections.EMPTY_LIST;
        Document doc = getDocument();
        WebApp webApp = doc.getWebApp();
        CodeVarAnalyzer cva = webApp.getCodeVarAnalyzer();
        if (cva != null)
        {
            String script = getText();
            // Four characters is the shortest text that holds both delimiters, as in <%%>.
            if (script.length() >= 4 && script.startsWith("<%") && script.endsWith("%>"))
            {
                // A declaration block opened with <%! skips three characters, and a plain <% skips
                // two. For <%! int x; %> the body is " int x; ", and a variable at body offset 5
                // is stored at offset 8, relative to the element text.
                int leadLen = script.charAt(2) == '!' ? 3 : 2;
                script = script.substring(leadLen, script.length() - 2);
                List varDefs = cva.getVarDefinitions(script);
                int count = varDefs.size();
                if (count == 0) return mVars;
                mVars = new ArrayList(count);
                for (int i=0; i < count; i++)
                {
                    CodeVarAnalyzer.VarDefinition vd = (CodeVarAnalyzer.VarDefinition)varDefs.get(i);
                    DataType dt = webApp.getDataType(vd.mType, doc.getImportedTypeNames());
                    ScriptingVariable var = new ScriptingVariable(vd.mName, dt, leadLen + vd.mOffset, vd.mLen);
                    // dont squawk if datatypes not visible
                    var.setValidation(false);
                    mVars.add(var);
                }
            }
        }
        return mVars;
    }
    // VarDeclarationElem:
    public int getCountVariables()
    { return getVars().size(); }

    /**
     * The index must lie below getCountVariables. The list comes from getVars, so this call can
     * trigger the analysis.
     */
    public Variable getVariable(int i)
    { return (Variable)getVars().get(i); }
}
