/*
 * Places cards into a CardMatrix grid by first-fit search. Island cards are first put at their
 * preset locations, so the cells they fill are taken before the search starts. Each other card is
 * then tried row by row, left to right, from a start point taken from the matrix's paging index.
 * notifyApplyDone is called once, after the batch is placed.
 */
package wsk.key.p12.browseview;

import java.util.List;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Card;
import wsk.key.p12.model.CardMatrix;

public class LayoutAlgorithm {

    public static void apply(CardMatrix matrixToFill, List<Card> cardsToLayout, List<Card> islands) {

        // Search start for the first card. It is moved forward only by 1x1 placements below.
        CardMatrix.MatrixIndex startPoint = matrixToFill.getNextPagingIndex();

        if (islands != null)
        {
            // Load the islands up right quick, so the layout algorithm avoids them later.
            for (Card card : islands)
            {
                // Redundant check for sanity's sake
                if (card.getLocation() == null)
                    throw new IllegalArgumentException("All island cards must have a preset location");

                // Placed before the search so that canFit sees these cells as occupied.
                matrixToFill.add(card.getLocation().row, card.getLocation().column, card);
            }
        }

        // Apply algorithm
        if (cardsToLayout != null && cardsToLayout.size() > 0) {
            // The index logged is the matrix count before this batch is added.
            DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Loading %d cards into the browse view matrix. Starting at index %d with " +
                    "element %s", cardsToLayout.size(), matrixToFill.getCount(), cardsToLayout.get(0).getContentElement().getId());

            for (Card card : cardsToLayout) {

                if (card.getTemplate().isShell()) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Attempting to apply layout algorithm using shell Template: " + card.getTemplate().getName());
                    continue;
                }

                int cardSize;
                int matrixWidth = matrixToFill.getWidth();
                // A width of -1 means full width, so on a 4-wide matrix the card is 4 wide.
                if (card.getTemplate().getWidth() == -1) {
                    cardSize = matrixWidth;
                } else {
                    cardSize = card.getTemplate().getWidth();
                }

                // Without this skip, no column could ever satisfy the scan below, and rows would
                // advance forever.
                if (matrixWidth < cardSize) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)", card.getCollectionElement().getId(), cardSize, matrixWidth);
                    continue;
                }

                boolean placed = false;
                int currentRow = startPoint.row;
                int currentCol = startPoint.column;

                while (!placed) {
                    // Tries only columns where the card still fits horizontally: width 4 and
                    // cardSize 2 allow columns 0 to 2.
                    while (currentCol < matrixToFill.getWidth() && matrixToFill.getWidth() - currentCol >= cardSize) {
                        if (matrixToFill.canFit(currentRow, currentCol, card)) {
                            matrixToFill.add(currentRow, currentCol, card);
                            placed = true;
                            break;
                        }
                        currentCol++;
                    }
                    // Only the first row scanned starts at startPoint.column; later rows start at
                    // 0. After a placement this still runs, so currentRow ends one past the placed
                    // row and currentCol ends at 0.
                    currentCol = 0;
                    currentRow++;
                }

                // Maintain starting search index, so algorithm isn't required to visit every
                // slot in the matrix when trying to place more cards
                if (cardSize == 1 && card.getTemplate().getHeight() == 1) {
                    // A 1x1 card placed at row 5, column 2 sets the start to row 5, column 0, so
                    // the next search rescans that row from the left.
                    startPoint.row = currentRow - 1;
                    startPoint.column = currentCol;
                }
            }

            // Reached only when there were cards to lay out; islands alone trigger no
            // notification.
            matrixToFill.notifyApplyDone();
        }
    }
}
