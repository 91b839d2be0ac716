/*
 * Holds a mutable count of the indices one candidate list covers, which CandidateProvider updates
 * in place.
 */
package tw.torrevex.candidates;

class Segment
{
	int count;

	Segment(int count) {
		this.count = count;
	}
}
