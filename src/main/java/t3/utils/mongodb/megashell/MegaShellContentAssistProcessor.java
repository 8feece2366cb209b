package t3.utils.mongodb.megashell;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

/**
 * Content assist for shell scripts: proposes collections, methods and fields as the user types.
 */
public class MegaShellContentAssistProcessor implements IContentAssistProcessor {

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public String getErrorMessage() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        throw new UnsupportedOperationException("gap");
    }
}
