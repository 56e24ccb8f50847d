/*
 * Holds a serializable poll record: an id, a question, a list of answers, a custom-answer flag, a
 * type and an access value. All are set once in the constructor and read through getters, and
 * toString prints every field, one per line.
 */
package com.sun.im.service;

import java.io.Serializable;
import java.util.List;

/**
 * A poll as archived by the server: a question with its list of answers.
 */
public class Poll implements Serializable {
    static final long serialVersionUID = -1293581473826650117L;

    private String _pollId;
    private String _question;
    private List _answers;
    private boolean _allowCustom;
    private String _type;
    private String _access;

    public Poll(String pollId, String question, List answers, boolean allowCustom, String type, String access) {
        _pollId = pollId;
        _question = question;
        // The caller's list is kept as is, so later changes to it show up in countAnswers,
        // getAnswer and toString.
        _answers = answers;
        _allowCustom = allowCustom;
        _type = type;
        _access = access;
    }

    public String getPollID() {
        return _pollId;
    }

    public String getQuestion() {
        return _question;
    }

    public int countAnswers() {
        return _answers.size();
    }

    /**
     * The element is cast to String, so any other element type throws ClassCastException.
     */
    public String getAnswer(int i) {
        return (String) _answers.get(i);
    }

    public String getAccess() {
        return _access;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("Poll-Id: ").append(_pollId);
        buf.append("\nQuestion: ").append(_question);
        for (int i = 0; i < _answers.size(); i++)
            buf.append("\nAnswer: ").append(_answers.get(i));
        buf.append("\nCustom answers: ").append(_allowCustom);
        buf.append("\nType: ").append(_type);
        buf.append("\nAccess: ").append(_access).append("\n");
        return buf.toString();
    }
}
