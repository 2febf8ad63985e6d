// Stand-in for the SmartFox 2X client request interface (sfs2x.client.requests.IRequest): every
// request carries its arguments in public fields for the in-process server stand-in.
package sfs2x.client.requests;

public interface IRequest {
}
